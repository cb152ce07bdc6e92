/*
 * Publishes each emitted stats value into the view model's stats state, replacing the previous
 * value.
 */
package com.albenia.capi.ui

import com.albenia.capi.ui.interview.RunningStats

import kotlinx.coroutines.flow.FlowCollector

internal class StatsSink(
    private val model: AppViewModel,
) : FlowCollector<RunningStats> {
    override suspend fun emit(value: RunningStats) {
        model._stats.value = value
    }
}
