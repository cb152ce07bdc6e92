package com.albenia.capi.ui.interview

/** Counters for the running interview screen. */
data class RunningStats(
    val completed: Int = 0,
    val inProgress: Boolean = false,
)
