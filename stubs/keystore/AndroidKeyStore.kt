// Stand-in for the "AndroidKeyStore" JCA provider that every Android device has and the Robolectric
// host lacks. It holds only what crypto/PhotoSigner and androidx.security:security-crypto
// (MasterKey, Tink's Android keystore AEAD) ask of it: the KeyStore, an AES KeyGenerator, an EC
// KeyPairGenerator that files a self-signed certificate with each key pair, and an EC KeyFactory
// that describes a key as a KeyInfo. Keys are software keys kept in memory for the life of the
// process (one Robolectric sandbox); like a device without StrongBox, a StrongBox request fails.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Unlike the device keystore, which keeps key material inside and hands out keys whose getEncoded
 * gives null, the generators here return plain software keys whose bytes can be read, and the
 * provider registers only four services, so Cipher, Signature and Mac work on these keys through
 * the host's own providers.
 */
object AndroidKeyStore {
    const val NAME = "AndroidKeyStore"

    private class Entry(val key: Key, val keySize: Int, val spec: KeyGenParameterSpec, val certificate: Certificate? = null) {
        val created = Date()
    }

    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Adds the provider once, as a device has it. A provider left by another class loader (an
     * earlier Robolectric sandbox) is replaced, since it would not know this sandbox's classes.
     */
    @Synchronized
    fun install() {
        val present = Security.getProvider(NAME)
        if (present is StandIn) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(StandIn())
    }

    private class StandIn : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            service("KeyStore", NAME) { Store() }
            service("KeyGenerator", "AES") { AesGenerator() }
            service("KeyPairGenerator", "EC") { EcGenerator() }
            service("KeyFactory", "EC") { EcKeyFactory() }
        }

        private fun service(type: String, algorithm: String, create: () -> Any) =
            putService(object : Service(this, type, algorithm, create.javaClass.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = create()
            })
    }

    private class Store : KeyStoreSpi() {
        /**
         * Both arguments are ignored here; the device keystore rejects a non-null stream or
         * password.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key

        // Keys are made by the generators only; the app imports none and stores nothing.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("key import")
        /**
         * The device keystore accepts imported keys (setEntry with a KeyProtection) and trusted
         * certificate entries, while this stub throws for every import.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("key import")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate import")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("store")
    }

    private fun specOf(params: AlgorithmParameterSpec?): KeyGenParameterSpec {
        val spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("AndroidKeyStore takes a KeyGenParameterSpec")
        if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("This device has no StrongBox")
        return spec
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = specOf(params)
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            val bits = spec.keySize.takeIf { it > 0 } ?: 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES")
            entries[spec.keystoreAlias] = Entry(key, bits, spec)
            return key
        }
    }

    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = specOf(params)
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            // The host's own EC provider makes the pair; this one is only the keeper.
            val pair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            val bits = (pair.public as ECPublicKey).params.order.bitLength()
            // The certificate does not use the spec's certificate subject, serial number or
            // validity dates, which the device keystore writes into its self-signed certificate;
            // here the subject is always CN=alias and the serial number 1.
            entries[spec.keystoreAlias] = Entry(pair.private, bits, spec, selfSigned(pair, spec.keystoreAlias))
            return pair
        }
    }

    private class EcKeyFactory : KeyFactorySpi() {
        override fun <T : KeySpec?> engineGetKeySpec(key: Key?, keySpec: Class<T>?): T {
            if (keySpec != KeyInfo::class.java) throw InvalidKeySpecException("only KeyInfo")
            val entry = entries.values.firstOrNull { it.key == key } ?: throw InvalidKeySpecException("not a key of this store")
            val spec = entry.spec
            val info = KeyInfo(
                spec.keystoreAlias, false, KeyProperties.ORIGIN_GENERATED, entry.keySize, null, null, null,
                spec.purposes, spec.encryptionPaddings, spec.signaturePaddings,
                if (spec.isDigestsSpecified) spec.digests else emptyArray(), spec.blockModes,
                false, 0, 0, false, false, false, false, false, false,
                KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT,
            )
            return keySpec!!.cast(info)
        }

        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw InvalidKeySpecException("keys are generated here")
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw InvalidKeySpecException("keys are generated here")
        override fun engineTranslateKey(key: Key?): Key = throw UnsupportedOperationException("translate")
    }

    /** A version 1 X.509 certificate for [pair], issued by itself to CN=[alias], signed with ECDSA/SHA-256. */
    private fun selfSigned(pair: KeyPair, alias: String): Certificate {
        val ecdsaWithSha256 = der(0x30, der(0x06, bytes(0x2a, 0x86, 0x48, 0xce, 0x3d, 0x04, 0x03, 0x02)))
        val name = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 0x04, 0x03)), der(0x0c, alias.toByteArray()))))
        val validity = der(0x30, der(0x17, "700101000000Z".toByteArray()), der(0x17, "480101000000Z".toByteArray()))
        val tbs = der(0x30, der(0x02, bytes(1)), ecdsaWithSha256, name, validity, name, pair.public.encoded)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(pair.private)
            update(tbs)
            sign()
        }
        val certificate = der(0x30, tbs, ecdsaWithSha256, der(0x03, bytes(0), signature))
        return CertificateFactory.getInstance("X.509").generateCertificate(certificate.inputStream())
    }

    /** One DER element: tag, definite length, content. */
    private fun der(tag: Int, vararg content: ByteArray): ByteArray {
        val body = content.reduce { a, b -> a + b }
        val length = when {
            body.size < 0x80 -> bytes(body.size)
            body.size < 0x100 -> bytes(0x81, body.size)
            else -> bytes(0x82, body.size shr 8, body.size and 0xff)
        }
        return bytes(tag) + length + body
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}
