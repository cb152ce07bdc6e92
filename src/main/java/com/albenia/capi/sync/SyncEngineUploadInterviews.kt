package com.albenia.capi.sync

/**
 * Bound reference to SyncEngine.uploadInterviews.
 */
internal class SyncEngineUploadAll3(
  private val receiver: Any,
) : suspend () -> SyncOutcome {
  override suspend fun invoke(): SyncOutcome = (receiver as SyncEngine).uploadInterviews()
}
