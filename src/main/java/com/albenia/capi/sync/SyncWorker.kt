/*
 * Runs one sync pass as a WorkManager job and turns the engine's outcome into a job result.
 */
package com.albenia.capi.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * [SyncEngine.run] を実行する [CoroutineWorker]。実行結果を WorkManager の
 * 成功／再試行に対応させる。
 */
class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val engine = SyncEngine.get(applicationContext)
        return when (engine.run()) {
            // Only RETRY makes WorkManager run the job again later; NOT_READY and UNAUTHORIZED
            // finish as success.
            SyncOutcome.DONE, SyncOutcome.NOT_READY, SyncOutcome.UNAUTHORIZED -> Result.success()
            SyncOutcome.RETRY -> Result.retry()
        }
    }
}
