/*
 * Bundles an activation code with device details, an app version code and a signing public key
 * with its level, all serializable by kotlinx.serialization.
 */
package com.albenia.capi.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ActivateRequest(
    val activationCode: String,
    val androidId: String,
    val deviceModel: String,
    val androidVersion: String,
    val appVersionCode: Int,
    val signingPublicKey: String,
    val signingKeyLevel: String,
)
