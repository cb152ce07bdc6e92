package com.albenia.capi.sync

import com.albenia.capi.data.DeviceRegistration
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [DeviceRegistration.token]. */
internal class SyncEngineApi1(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, DeviceRegistration::class.java, "token", "token()Ljava/lang/String;", 0),
  () -> String {
  /**
   * Casts receiver back to DeviceRegistration; a receiver of another type throws
   * ClassCastException.
   */
  override fun invoke(): String = (receiver as DeviceRegistration).token()
}
