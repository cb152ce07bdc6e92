/*
 * Each call runs the engine's uploadEnds and returns its outcome unchanged.
 */
package com.albenia.capi.sync

/**
 * Bound reference to SyncEngine.uploadEnds.
 */
internal class SyncEngineUploadEnds(
  private val receiver: SyncEngine,
) : suspend () -> SyncOutcome {
  override suspend fun invoke(): SyncOutcome = receiver.uploadEnds()
}
