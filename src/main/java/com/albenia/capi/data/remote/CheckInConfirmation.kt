package com.albenia.capi.data.remote

import kotlinx.serialization.Serializable

/** Acknowledgement of a check-in: its id and the time it was confirmed. */
@Serializable
data class CheckInConfirmation(val id: String, val confirmedAt: Long)
