package com.albenia.capi.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class PhotoSigner {

    data class KeyInfo(
        /** Alias of the key inside the AndroidKeyStore. */
        val alias: String,
        /**
         * At which security level the key lives. One of:
         *  - "StrongBox": the key is backed by StrongBox.
         *  - "TEE": the key is backed by the Trusted Execution Environment.
         *  - "Software": the key is not inside secure hardware.
         *  - "Unknown": the key is missing or its level could not be determined.
         */
        val securityLevel: String,
    )

    /**
     * Ensures that the signing key exists in the AndroidKeyStore and returns
     * its description.
     *
     * Strategy:
     *  1) If it already exists, returns its metadata.
     *  2) Requests StrongBox (API 28+) first. If that fails, logs the failure
     *     and generates the key WITHOUT StrongBox.
     *  3) The security level is then read from the key (API 31+ reports it
     *     directly; older devices fall back to isInsideSecureHardware).
     */
    fun ensureKey(): KeyInfo {
        val keyStore = loadKeyStore()

        /**
         * An existing key is kept as is and is never regenerated, whatever its level.
         */
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // This catches every failure, not only a missing StrongBox; the retry below
                // surfaces persistent errors.
                runCatching { generateKey(useStrongBox = true) }
                    .onFailure { e ->
                        // StrongBoxUnavailableException or, generically, a provider
                        // error. We continue with the TEE fallback.
                        Log.d(TAG, "StrongBox unavailable (${e.message}); using the TEE")
                    }
            }
            // A fresh instance rechecks whether the StrongBox attempt created the key. Any failure
            // here propagates, because no fallback remains.
            if (!loadKeyStore().containsAlias(KEY_ALIAS)) {
                generateKey(useStrongBox = false)
            }
        }

        return KeyInfo(alias = KEY_ALIAS, securityLevel = readSecurityLevel())
    }

    /**
     * Signs [data] (the exact payload string) with SHA256withECDSA.
     * Returns the DER signature encoded in base64.
     */
    fun sign(data: String): String {
        val keyStore = loadKeyStore()
        // The cast yields null when the alias is absent, so this throws instead of signing.
        val privateKey = keyStore.getKey(KEY_ALIAS, null) as? PrivateKey
            ?: error("No signing key in the Keystore; call ensureKey() first")

        val sig = Signature.getInstance(SIGNATURE_ALGORITHM).apply {
            initSign(privateKey)
            update(data.toByteArray(Charsets.UTF_8))
        }
        // NO_WRAP keeps the base64 on one line; verifyLocally decodes with the same flag.
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }

    /**
     * Public key (from the key's X.509 certificate, a SubjectPublicKeyInfo DER)
     * encoded in base64.
     *
     * Fail-closed: if the material cannot be obtained or encoded, throws instead
     * of degrading to "no key".
     */
    fun publicKeyBase64(): String {
        // This may generate a key as a side effect on first call.
        ensureKey() // guarantees the key exists before reading the certificate
        val keyStore = loadKeyStore()
        val certificate = keyStore.getCertificate(KEY_ALIAS)
            ?: error("No certificate for the signing key in the Keystore")
        val encoded = certificate.publicKey.encoded
        require(encoded != null && encoded.isNotEmpty()) {
            "The public key has no DER encoding and cannot be registered"
        }
        return Base64.encodeToString(encoded, Base64.NO_WRAP)
    }

    /**
     * Verifies locally (instrumented-test helper / local self-check).
     * [signatureBase64] is the base64 DER returned by [sign]. Returns true if
     * the signature matches the [data] with the Keystore key, false otherwise
     * or on any error.
     */
    fun verifyLocally(data: String, signatureBase64: String): Boolean = runCatching {
        val keyStore = loadKeyStore()
        // A missing certificate throws here and is turned into false by runCatching.
        val publicKey = keyStore.getCertificate(KEY_ALIAS).publicKey
        Signature.getInstance(SIGNATURE_ALGORITHM).apply {
            initVerify(publicKey)
            update(data.toByteArray(Charsets.UTF_8))
        }.verify(Base64.decode(signatureBase64, Base64.NO_WRAP))
    }.getOrDefault(false)

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    private fun generateKey(useStrongBox: Boolean) {
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            KEYSTORE,
        )
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .apply {
                // setIsStrongBoxBacked exists only from API 28, so older devices never request
                // StrongBox.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && useStrongBox) {
                    setIsStrongBoxBacked(true)
                }
            }
            .build()

        generator.initialize(spec)

        // If StrongBox is requested and unavailable, generation fails; the
        // fallback in ensureKey() catches that along with any other failure.
        generator.generateKeyPair()
    }

    private fun readSecurityLevel(): String {
        val keyStore = loadKeyStore()
        val key = keyStore.getKey(KEY_ALIAS, null) as? PrivateKey
            ?: return LEVEL_UNKNOWN

        return runCatching {
            val factory = KeyFactory.getInstance(key.algorithm, KEYSTORE)
            val info = factory.getKeySpec(key, android.security.keystore.KeyInfo::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // This branch also covers levels that are not listed, via isInsideSecureHardware;
                // a non-hardware key then reads Unknown, not Software.
                when (info.securityLevel) {
                    android.security.keystore.KeyProperties.SECURITY_LEVEL_STRONGBOX ->
                        LEVEL_STRONGBOX
                    android.security.keystore.KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ->
                        LEVEL_TEE
                    android.security.keystore.KeyProperties.SECURITY_LEVEL_SOFTWARE ->
                        LEVEL_SOFTWARE
                    else -> if (info.isInsideSecureHardware) LEVEL_TEE else LEVEL_UNKNOWN
                }
            } else {
                // Below API 31, StrongBox is never reported; hardware-backed keys read as TEE.
                @Suppress("DEPRECATION")
                if (info.isInsideSecureHardware) LEVEL_TEE else LEVEL_SOFTWARE
            }
        }.getOrElse { e ->
            Log.w(TAG, "Could not read the key's security level: ${e.message}")
            LEVEL_UNKNOWN
        }
    }

    /**
     * AndroidKeyStore must be loaded before use and takes no input stream.
     */
    private fun loadKeyStore(): KeyStore =
        KeyStore.getInstance(KEYSTORE).also { it.load(null) }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        /**
         * With another alias, ensureKey creates a new key pair, so the public key changes.
         */
        const val KEY_ALIAS = "capi_photo_ecdsa_p256"

        /** Elliptic curve: secp256r1 / prime256v1 = P-256. */
        const val CURVE = "secp256r1"

        /**
         * The digest here must match setDigests in generateKey.
         */
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"

        const val LEVEL_STRONGBOX = "StrongBox"
        const val LEVEL_TEE = "TEE"
        const val LEVEL_SOFTWARE = "Software"
        const val LEVEL_UNKNOWN = "Unknown"

        const val TAG = "PhotoSigner"
    }
}
