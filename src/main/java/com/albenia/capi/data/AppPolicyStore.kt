package com.albenia.capi.data

import android.content.Context
import android.content.SharedPreferences

import com.albenia.capi.BuildConfig
import com.albenia.capi.data.remote.AppPolicy

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Version policy persisted across launches, so the update gate holds even when
 * the device is offline at the moment it opens.
 *
 * `markOutdated` raises the minimum version above this build.
 */
class AppPolicyStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * State lives in the companion, so every instance shares one flow. Only the first instance
     * loads it from preferences.
     */
    init {
        if (!loaded) {
            loaded = true
            _state.value = read()
        }
    }

    fun save(policy: AppPolicy) {
        prefs.edit()
            .putInt(KEY_MIN, policy.minVersionCode)
            .putInt(KEY_LATEST, policy.latestVersionCode)
            .putString(KEY_URL, policy.apkUrl)
            .apply()
        // apply() updates the in-memory preferences at once, so read() here already sees the new
        // values.
        _state.value = read()
    }

    /** Marks this build as behind the required minimum, however stale our policy. */
    fun markOutdated() {
        prefs.edit().putInt(KEY_MIN, maxOf(prefs.getInt(KEY_MIN, 0), BuildConfig.VERSION_CODE + 1)).apply()
        // Missing keys read as 0. A stored minimum of 0 becomes one past this build's version code
        // and required turns true. A higher stored minimum stays.
        _state.value = read()
    }

    private fun read() = UpdateState(
        required = BuildConfig.VERSION_CODE < prefs.getInt(KEY_MIN, 0),
        available = BuildConfig.VERSION_CODE < prefs.getInt(KEY_LATEST, 0),
        apkUrl = prefs.getString(KEY_URL, null),
    )

    companion object {
        private const val PREFS = "capi_app_policy"
        private const val KEY_MIN = "min_version_code"
        private const val KEY_LATEST = "latest_version_code"
        private const val KEY_URL = "apk_url"

        @Volatile
        private var loaded = false

        private val _state = MutableStateFlow(UpdateState())
        val state: StateFlow<UpdateState> = _state.asStateFlow()
    }
}
