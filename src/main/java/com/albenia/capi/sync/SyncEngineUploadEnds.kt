package com.albenia.capi.sync

/**
 * Bound reference to SyncEngine.uploadEnds.
 */
internal class SyncEngineUploadAll2(
  private val receiver: Any,
) : suspend () -> SyncOutcome {
  override suspend fun invoke(): SyncOutcome = (receiver as SyncEngine).uploadEnds()
}
