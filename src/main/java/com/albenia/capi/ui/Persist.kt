package com.albenia.capi.ui

import android.app.Application

import com.albenia.capi.data.local.InterviewEntity
import com.albenia.capi.sync.Sync

import kotlinx.coroutines.Job

internal suspend fun AppViewModel.persist(previous: Job?, entity: InterviewEntity) {
    // Wait for the previous job, if any, before saving.
    previous?.join()
    // join() returns even if the previous job failed or was cancelled, so this save still runs,
    // after it.
    db.interviews().save(entity)
    // An in-progress save syncs soon; any other state syncs now and may auto-end.
    if (entity.state == "in_progress") {
        Sync.requestSoon(getApplication<Application>())
    } else {
        Sync.requestNow(getApplication<Application>())
        // Runs only after a non-in-progress save and its immediate sync request.
        autoEndIfDue()
    }
}
