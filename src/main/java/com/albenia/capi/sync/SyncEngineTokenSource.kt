/*
 * Each call reads the token from the registration again; nothing is cached here.
 */
package com.albenia.capi.sync

import com.albenia.capi.data.DeviceRegistration

/** Bound reference to [DeviceRegistration.token]. */
internal class SyncEngineTokenSource(
  private val receiver: DeviceRegistration,
) : () -> String? {
  override fun invoke(): String? = receiver.token()
}
