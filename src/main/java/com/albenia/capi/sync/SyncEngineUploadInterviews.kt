/*
 * Each call runs the engine's uploadInterviews and returns its outcome unchanged, uncached.
 */
package com.albenia.capi.sync

/**
 * Bound reference to SyncEngine.uploadInterviews.
 */
internal class SyncEngineUploadInterviews(
  private val receiver: SyncEngine,
) : suspend () -> SyncOutcome {
  override suspend fun invoke(): SyncOutcome = receiver.uploadInterviews()
}
