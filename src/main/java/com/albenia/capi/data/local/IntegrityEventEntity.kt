/*
 * Stores one integrity event per row, with clock and details kept as JSON text and an uploaded
 * flag.
 */
package com.albenia.capi.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "integrity_event")
data class IntegrityEventEntity(
    @PrimaryKey val id: String,
    val type: String,
    val checkInId: String?,
    val interviewId: String?,
    val atClockJson: String,
    val detailsJson: String,
    val uploaded: Boolean,
    val quarantineCode: String? = null,
)
