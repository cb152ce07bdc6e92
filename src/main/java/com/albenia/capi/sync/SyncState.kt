/*
 * Records sync lifecycle events in SharedPreferences and mirrors them into one process-wide
 * StateFlow held in the companion. The first instance built in a process loads the saved values
 * into that flow. succeeded, error and deviceState write preferences and then rebuild the whole
 * SyncInfo through read(). started and stopped only flip the in-memory running flag. Every flow
 * update goes through publish under the shared companion lock, while lastError reads preferences
 * directly.
 */
package com.albenia.capi.sync

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 同期エンジンと各画面の間で、状態と最新エラーを共有する。
 *
 * 状態は [SharedPreferences] に永続化し、[info] のインメモリ StateFlow は
 * 同一プロセス内の即応用キャッシュとして使う。
 */
class SyncState(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Because loaded and _info live in the companion, later instances reuse the flow that is
     * already filled instead of overwriting it.
     */
    init {
        // プロセスごとに一度だけ永続化値を読み込む。
        if (!loaded) {
            loaded = true
            _info.value = read()
        }
    }

    /** 同期実行が始まった直後に呼ぶ。 */
    fun started() {
        publish { it.copy(running = true) }
    }

    /** 直前の実行が成功したときに呼ぶ。 */
    fun succeeded() {
        // 最終成功時刻を永続化し、永続化値から状態を作り直す。
        prefs.edit().putLong(KEY_SUCCESS, System.currentTimeMillis()).apply()
        // read() already sees the new timestamp because apply() updates the in-memory preferences
        // at once; running is not persisted, so it is forced false here.
        publish { read().copy(running = false) }
    }

    /**
     * 実行が進捗を保存せずに終了したときに呼ぶ。
     * 直前の成功をクリアせずに走行状態を折り返す。
     */
    fun stopped() {
        publish { it.copy(running = false) }
    }

    /**
     * 実行が失敗したときに呼ぶ。エラーを永続化し、走行状態を保ったまま状態に反映する。
     */
    fun error(endpoint: String, status: Int?, code: String?) {
        // A null status is stored as 0, which read() turns back into null.
        prefs
            .edit()
            .putLong(KEY_ERROR_AT, System.currentTimeMillis())
            .putString(KEY_ERROR_ENDPOINT, endpoint)
            .putInt(KEY_ERROR_STATUS, status ?: 0)
            .putString(KEY_ERROR_CODE, code)
            .apply()
        // Preferences hold no running flag, so the current in-memory value is carried into the
        // rebuilt state.
        publish { read().copy(running = it.running) }
    }

    /**
     * 端末状態を記録する。
     *
     * [SyncInfo.revoked] は [state] が厳密に `revoked` のときのみ true になる。
     */
    fun deviceState(state: String) {
        // The match is exact, so "Revoked" or any other value clears the flag.
        prefs.edit().putBoolean(KEY_REVOKED, state == "revoked").apply()
        publish { read().copy(running = it.running) }
    }

    /**
     * 直近エラー — 時刻、エンドポイント、HTTP ステータスとコードのみを持つ。
     * まだエラーが無い場合は null。
     */
    fun lastError(): JsonObject? {
        val at = prefs.getLong(KEY_ERROR_AT, 0L)
        // A stored 0 means no error has been recorded.
        if (at == 0L) return null
        return buildJsonObject {
            put("at", at)
            put("endpoint", prefs.getString(KEY_ERROR_ENDPOINT, "") ?: "")
            put("httpStatus", prefs.getInt(KEY_ERROR_STATUS, 0))
            val code = prefs.getString(KEY_ERROR_CODE, null)
            // The code key is left out when none was stored, while httpStatus may be 0 for an
            // error that had no status.
            if (code != null) put("code", code)
        }
    }

    private fun read(): SyncInfo {
        // The default of 0 becomes null, so a never-set timestamp is not shown as the epoch.
        val lastSuccess = prefs.getLong(KEY_SUCCESS, 0L).takeIf { it > 0 }
        val errorAt = prefs.getLong(KEY_ERROR_AT, 0L).takeIf { it > 0 }
        return SyncInfo(
            lastSuccessMillis = lastSuccess,
            lastErrorMillis = errorAt,
            lastErrorEndpoint = prefs.getString(KEY_ERROR_ENDPOINT, null),
            lastErrorStatus = prefs.getInt(KEY_ERROR_STATUS, 0).takeIf { it > 0 },
            lastErrorCode = prefs.getString(KEY_ERROR_CODE, null),
            revoked = prefs.getBoolean(KEY_REVOKED, false),
        )
    }

    /**
     * 現在値を読み、[change] で変換して保存する。ロック下で更新を直列化する。
     */
    private fun publish(change: (SyncInfo) -> SyncInfo) {
        // The lock is shared by every instance, so concurrent updates from different instances
        // cannot interleave.
        synchronized(lock) {
            _info.value = change(_info.value)
        }
    }

    companion object {
        private const val PREFS = "capi_sync"
        private const val KEY_SUCCESS = "last_success"
        private const val KEY_ERROR_AT = "last_error_at"
        private const val KEY_ERROR_ENDPOINT = "last_error_endpoint"
        private const val KEY_ERROR_STATUS = "last_error_status"
        private const val KEY_ERROR_CODE = "last_error_code"
        private const val KEY_REVOKED = "revoked"

        private val lock = Any()

        /** このプロセスで永続化値を読み込み済みか。 */
        @Volatile private var loaded = false

        private val _info = MutableStateFlow(SyncInfo())
        val info: StateFlow<SyncInfo> = _info.asStateFlow()
    }
}
