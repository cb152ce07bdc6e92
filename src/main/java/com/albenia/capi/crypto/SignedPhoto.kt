/*
 * Carries a photo's lowercase hex SHA-256, the exact payload string that was signed, and its
 * base64 DER signature, as filled in by PhotoSignature.sign.
 */
package com.albenia.capi.crypto

data class SignedPhoto(
    val sha256: String,
    val signedPayload: String,
    val signature: String,
)
