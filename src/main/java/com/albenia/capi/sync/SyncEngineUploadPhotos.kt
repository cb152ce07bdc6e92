package com.albenia.capi.sync

/**
 * Bound reference to SyncEngine.uploadPhotos.
 */
internal class SyncEngineUploadAll4(
  private val receiver: Any,
) : suspend () -> SyncOutcome {
  override suspend fun invoke(): SyncOutcome = (receiver as SyncEngine).uploadPhotos()
}
