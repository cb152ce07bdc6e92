package com.albenia.capi.sync

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to SyncEngine.uploadEnds; arity 1 counts the continuation parameter.
 */
internal class SyncEngineUploadAll2(
  receiver: Any,
) : FunctionReferenceImpl(1, receiver, SyncEngine::class.java, "uploadEnds", "uploadEnds(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
  suspend () -> SyncOutcome {
  override suspend fun invoke(): SyncOutcome = (receiver as SyncEngine).uploadEnds()
}
