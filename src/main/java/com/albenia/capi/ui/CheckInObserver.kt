package com.albenia.capi.ui

import com.albenia.capi.data.local.CheckInEntity
import com.albenia.capi.ui.interview.RunningStats

import kotlinx.coroutines.flow.combine

internal class CheckInObserver(private val model: AppViewModel) {
    suspend fun observe(entity: CheckInEntity?) {
        // With no check-in, the context is cleared and stats reset to their defaults before
        // anything else runs.
        if (entity == null) {
            model._context.value = null
            model._stats.value = RunningStats()
            return
        }
        // Rebuild the running context only when the observed check-in
        // is a different one.
        if (model._context.value?.checkIn?.id != entity.id) {
            model._context.value = model.buildContext(entity)
        }
        // End the check-in automatically if it is due.
        model.autoEndIfDue()
        val interviews = model.db.interviews()
        // This suspends for as long as both counts keep emitting. A change in either count
        // publishes fresh stats.
        combine(
            interviews.completedIn(entity.id),
            interviews.inProgressCount(entity.id),
        ) { completed, inProgress ->
            RunningStats(completed, inProgress > 0)
        }.collect(StatsSink(model))
    }
}
