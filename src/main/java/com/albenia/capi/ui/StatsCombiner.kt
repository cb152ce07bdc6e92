/*
 * Maps interview counts to running stats; inProgress 2 gives true, 0 gives false.
 */
package com.albenia.capi.ui

import com.albenia.capi.ui.interview.RunningStats

internal class StatsCombiner {
    suspend operator fun invoke(
        completed: Int,
        inProgress: Int,
    ): RunningStats = RunningStats(
        completed,
        inProgress > 0,
    )
}
