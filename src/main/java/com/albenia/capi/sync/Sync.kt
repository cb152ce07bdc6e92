package com.albenia.capi.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Entry points for the WorkManager-driven sync machinery.
 */
object Sync {
  /**
   * Separate unique names, so a pending delayed upload never blocks an immediate one.
   */
  private const val NOW = "sync-now"
  private const val SOON = "sync-soon"

  /** Runs as soon as a network connection is available. */
  fun requestNow(context: Context) = enqueue(context, NOW, delaySeconds = 0)

  /**
   * Delayed upload. Unique work with KEEP means repeated calls while one is
   * pending do not queue more work.
   */
  fun requestSoon(context: Context) = enqueue(context, SOON, PROGRESS_DELAY_SECONDS)

  private fun enqueue(context: Context, name: String, delaySeconds: Long) {
    // Waits for any connection; on each retry the delay doubles from 30 s: 30, 60, 120 seconds.
    val request =
      OneTimeWorkRequest.Builder(SyncWorker::class.java)
        .setConstraints(
          Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build(),
        ).setInitialDelay(delaySeconds, TimeUnit.SECONDS)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()

    // KEEP drops this request while same-named work is still pending or running.
    WorkManager.getInstance(context)
      .enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request)
  }

  private const val PROGRESS_DELAY_SECONDS = 30L
}
