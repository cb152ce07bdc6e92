/*
 * Serializable wrapper whose only property holds a DeviceState under the key "device".
 */
package com.albenia.capi.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceStatusResponse(val device: DeviceState)
