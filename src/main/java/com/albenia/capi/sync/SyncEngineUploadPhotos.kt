/*
 * Each call runs the engine's uploadPhotos and returns its outcome unchanged.
 */
package com.albenia.capi.sync

/**
 * Bound reference to SyncEngine.uploadPhotos.
 */
internal class SyncEngineUploadPhotos(
  private val receiver: SyncEngine,
) : suspend () -> SyncOutcome {
  override suspend fun invoke(): SyncOutcome = receiver.uploadPhotos()
}
