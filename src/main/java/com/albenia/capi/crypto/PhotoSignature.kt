package com.albenia.capi.crypto

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Pure helpers that hash a photo and build the payload that gets signed.
 */
object PhotoSignature {

    /**
     * The exact string that the device signs.
     * Keys are ordered alphabetically ("sha256" < "ts") with no whitespace.
     */
    fun payload(sha256Hex: String, timestampMillis: Long): String {
        // Rejects uppercase hex too, since the signed bytes must match exactly; output of sha256()
        // always passes (64 lowercase digits).
        require(sha256Hex.length == 64 &&
            sha256Hex.all { it in '0'..'9' || it in 'a'..'f' }) {
            "sha256 must be 64 lowercase hex digits"
        }
        // The timestamp is an unquoted JSON number, e.g. payload(h, 42) gives
        // {"sha256":"h","ts":42}.
        return "{\"sha256\":\"$sha256Hex\",\"ts\":$timestampMillis}"
    }

    /** SHA-256 of the raw file bytes, as lowercase hex. */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two hex digits, with -1 giving "ff", so 32 digest bytes give 64
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** sha256 -> payload -> sign, using [timestampMillis] as the payload timestamp. */
    fun sign(file: File, timestampMillis: Long, signer: PhotoSigner): SignedPhoto {
        val sha256 = sha256(file)
        val payload = payload(sha256, timestampMillis)
        return SignedPhoto(
            sha256 = sha256,
            signedPayload = payload,
            signature = signer.sign(payload),
        )
    }
}
