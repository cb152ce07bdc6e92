package com.albenia.capi.sync

/**
 * Bound reference to SyncEngine.uploadEvents.
 */
internal class SyncEngineUploadAll5(
  private val receiver: Any,
) : suspend () -> SyncOutcome {
  override suspend fun invoke(): SyncOutcome = (receiver as SyncEngine).uploadEvents()
}
