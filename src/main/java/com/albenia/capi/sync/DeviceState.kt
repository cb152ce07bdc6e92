/*
 * Serializable wrapper for one state string; decoding fails when "state" is missing, since it has
 * no default.
 */
package com.albenia.capi.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceState(val state: String)
