package com.albenia.capi.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Persists the per-device bearer token in [EncryptedSharedPreferences] (Keystore-backed,
 * AES-256-GCM values). Registration metadata (device id, interviewer number/name) is
 * stored unencrypted in separate plain preferences.
 */
class DeviceRegistration(context: Context) {

    private val appContext = context.applicationContext
    private val plain = appContext.getSharedPreferences(PLAIN_PREFS, Context.MODE_PRIVATE)

    // Lazy: EncryptedSharedPreferences.create() touches the Keystore, so it is
    // deferred until the secure store is first needed.
    private val secure: SharedPreferences by lazy {
        try {
            createSecure()
        } catch (error: Throwable) {
            // Unreadable secure prefs are wiped and recreated; the stored token is
            // lost and the device has to enroll again.
            Log.w(TAG, "Encrypted preferences unreadable, resetting: ${error.message}")
            // The unreadable file is deleted first so the second create() starts empty. If that
            // also throws, the lazy getter stays uninitialized and the next access tries again.
            appContext.deleteSharedPreferences(SECURE_PREFS)
            createSecure()
        }
    }

    private fun createSecure(): SharedPreferences {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            appContext,
            SECURE_PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** The current registration, or null if this device has never enrolled. */
    fun current(): Registration? {
        val deviceId = plain.getLong(KEY_DEVICE_ID, 0L)
        // A registration needs both a readable token and a stored device id. contains() is checked
        // because a saved id of 0 would look the same as the default.
        return if (token() == null || !plain.contains(KEY_DEVICE_ID)) {
            null
        } else {
            Registration(
                deviceId = deviceId,
                interviewerNumber = plain.getInt(KEY_NUMBER, 0),
                interviewerName = plain.getString(KEY_NAME, "").orEmpty(),
            )
        }
    }

    /**
     * The bearer token, or null if it is missing or the secure store can't be read.
     */
    fun token(): String? = try {
        // Reading `secure` can throw when both create attempts fail, so that case also comes back
        // as null.
        secure.getString(KEY_TOKEN, null)
    } catch (error: Throwable) {
        null
    }

    /**
     * Persist a freshly-issued registration. Writes synchronously via `commit()`.
     */
    fun save(registration: Registration, token: String) {
        // The token is committed before the metadata. If the process dies between the two commits,
        // the device id is missing and current() returns null. The commit() results are not
        // checked.
        secure.edit().putString(KEY_TOKEN, token).commit()
        plain.edit()
            .putLong(KEY_DEVICE_ID, registration.deviceId)
            .putInt(KEY_NUMBER, registration.interviewerNumber)
            .putString(KEY_NAME, registration.interviewerName)
            .commit()
    }

    fun clear() {
        // Failures removing the token are ignored; the plain store is always cleared.
        try {
            secure.edit().remove(KEY_TOKEN).commit()
        } catch (_: Throwable) {
        }

        plain.edit().clear().commit()
    }

    private companion object {
        const val TAG = "DeviceRegistration"
        const val SECURE_PREFS = "capi_secure"
        const val PLAIN_PREFS = "capi_device"
        const val KEY_TOKEN = "bearer_token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_NUMBER = "interviewer_number"
        const val KEY_NAME = "interviewer_name"
    }
}
