package com.albenia.capi.sync

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to SyncEngine.uploadEvents; arity 1 counts the continuation parameter.
 */
internal class SyncEngineUploadAll5(
  receiver: Any,
) : FunctionReferenceImpl(1, receiver, SyncEngine::class.java, "uploadEvents", "uploadEvents(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
  suspend () -> SyncOutcome {
  override suspend fun invoke(): SyncOutcome = (receiver as SyncEngine).uploadEvents()
}
