/*
 * Each call runs the engine's uploadEvents and returns its outcome unchanged.
 */
package com.albenia.capi.sync

/**
 * Bound reference to SyncEngine.uploadEvents.
 */
internal class SyncEngineUploadEvents(
  private val receiver: SyncEngine,
) : suspend () -> SyncOutcome {
  override suspend fun invoke(): SyncOutcome = receiver.uploadEvents()
}
