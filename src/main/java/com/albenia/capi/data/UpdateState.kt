/*
 * Holds update flags and APK link; defaults mean no update.
 */
package com.albenia.capi.data

data class UpdateState(
    val required: Boolean = false,
    val available: Boolean = false,
    val apkUrl: String? = null,
)
