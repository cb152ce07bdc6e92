package com.albenia.capi.sync

import com.albenia.capi.data.DeviceRegistration

/** Bound reference to [DeviceRegistration.token]. */
internal class SyncEngineApi1(
  private val receiver: Any,
) : () -> String? {
  /**
   * Casts receiver back to DeviceRegistration; a receiver of another type throws
   * ClassCastException.
   */
  override fun invoke(): String? = (receiver as DeviceRegistration).token()
}
