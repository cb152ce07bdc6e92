/*
 * Exchanges an operator-entered code for a device registration. activate builds the request on the
 * Default dispatcher and sends it through SurveyApi. On success it stores the returned identity
 * and token on the IO dispatcher before reporting Activated. Each ApiResult branch maps to an
 * ActivationOutcome, and key preparation must succeed before any network call.
 */
package com.albenia.capi.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.albenia.capi.BuildConfig
import com.albenia.capi.crypto.PhotoSigner
import com.albenia.capi.data.remote.ActivateRequest
import com.albenia.capi.data.remote.ApiResult
import com.albenia.capi.data.remote.SurveyApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * First-run activation: the operator types the activation code, and we trade
 * it for a registered device plus its bearer token.
 *
 * We submit the code, the ANDROID_ID and the app's Keystore public key.
 */
class Activation(
    context: Context,
    private val api: SurveyApi,
    private val registration: DeviceRegistration,
    private val signer: PhotoSigner,
) {
    /**
     * Holding the application context keeps the instance from retaining the caller's Context.
     */
    private val appContext = context.applicationContext

    suspend fun activate(rawCode: String): ActivationOutcome {
        // Preparing the signing key runs off the caller's thread.
        val request = runCatching {
            // Any exception from key setup or request assembly is caught here, so activation ends
            // as Failed without contacting the server.
            withContext(Dispatchers.Default) { buildRequest(rawCode) }
        }.getOrElse {
            Log.e(TAG, "Could not prepare the signing key", it)
            return ActivationOutcome.Failed
        }

        return when (val result = api.activate(request)) {
            is ApiResult.Ok -> {
                val response = result.value
                val identity = Registration(
                    deviceId = response.deviceId,
                    interviewerNumber = response.interviewer.number,
                    interviewerName = response.interviewer.name,
                )
                // The save finishes before Activated is returned, so callers see a stored
                // registration and token.
                withContext(Dispatchers.IO) { registration.save(identity, response.token) }
                ActivationOutcome.Activated(identity)
            }
            is ApiResult.Refused -> when (result.code) {
                // Only the invalid-code refusal gets its own outcome; every other refusal code
                // becomes Failed.
                SurveyApi.CODE_ACTIVATION_INVALID -> ActivationOutcome.InvalidCode
                else -> ActivationOutcome.Failed
            }
            ApiResult.Outdated -> ActivationOutcome.Outdated
            ApiResult.NotConfigured -> ActivationOutcome.NotConfigured
            is ApiResult.Unavailable ->
                if (result.status == 429) {
                    // Status 429 becomes RateLimited with the server's retry delay, which may be
                    // null; any other unavailable status is reported as Offline.
                    ActivationOutcome.RateLimited(result.retryAfterSeconds)
                } else {
                    ActivationOutcome.Offline
                }
            ApiResult.Unauthorized -> ActivationOutcome.Failed
        }
    }

    private fun buildRequest(rawCode: String): ActivateRequest {
        // ensureKey runs before publicKeyBase64, so a key exists when its public half is read; its
        // info supplies the security level.
        val info = signer.ensureKey()
        // A missing ANDROID_ID or release string is sent as an empty string rather than null.
        return ActivateRequest(
            activationCode = OperatorText.singleLine(rawCode).trim(),
            androidId = Settings.Secure.getString(
                appContext.contentResolver, Settings.Secure.ANDROID_ID,
            ) ?: "",
            deviceModel = OperatorText.singleLine("${Build.MANUFACTURER} ${Build.MODEL}"),
            androidVersion = Build.VERSION.RELEASE ?: "",
            appVersionCode = BuildConfig.VERSION_CODE,
            signingPublicKey = signer.publicKeyBase64(),
            signingKeyLevel = info.securityLevel,
        )
    }

    private companion object {
        const val TAG = "Activation"
    }
}
