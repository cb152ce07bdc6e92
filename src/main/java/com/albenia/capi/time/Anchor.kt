package com.albenia.capi.time

import kotlinx.serialization.Serializable

/**
 * サーバ時刻と端末の elapsedRealtime、起動回数、往復時間の組を保持するアンカー。
 */
@Serializable
data class Anchor(
    val serverMillis: Long,
    val elapsedRealtimeMillis: Long,
    val bootCount: Int,
    val rttMillis: Long,
)
