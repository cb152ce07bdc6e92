package com.albenia.capi.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A study check-in: the confirmed payload, and later its measured completion state. */
@Entity(tableName = "check_ins")
data class CheckInEntity(
    @PrimaryKey val id: String,
    val study: String,
    val definitionVersion: Int,
    val dataRevision: Int,
    val title: String,
    val summary: String,
    val requestJson: String,
    val confirmedAtMillis: Long,
    val endedClockJson: String?,
    val endReason: String?,
    val endUploaded: Boolean,
    val endQuarantineCode: String? = null,
)
