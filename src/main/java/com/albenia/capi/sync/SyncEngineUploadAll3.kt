package com.albenia.capi.sync

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to SyncEngine.uploadInterviews; arity 1 counts the continuation parameter.
 */
internal class SyncEngineUploadAll3(
  receiver: Any,
) : FunctionReferenceImpl(1, receiver, SyncEngine::class.java, "uploadInterviews", "uploadInterviews(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
  suspend () -> SyncOutcome {
  override suspend fun invoke(): SyncOutcome = (receiver as SyncEngine).uploadInterviews()
}
