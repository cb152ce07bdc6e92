package com.albenia.capi.sync

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to SyncEngine.uploadPhotos; arity 1 counts the continuation parameter.
 */
internal class SyncEngineUploadAll4(
  receiver: Any,
) : FunctionReferenceImpl(1, receiver, SyncEngine::class.java, "uploadPhotos", "uploadPhotos(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
  suspend () -> SyncOutcome {
  override suspend fun invoke(): SyncOutcome = (receiver as SyncEngine).uploadPhotos()
}
