package com.albenia.capi.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A signed photo taken for a check-in: the file, its hash, the exact `signedPayload`
 * that was signed, the signature and the level of the key that produced it.
 */
@Entity(tableName = "checkin_photos")
data class CheckInPhotoEntity(
    @PrimaryKey val id: String,
    val checkInId: String,
    val category: String,
    val filePath: String,
    val sha256: String,
    val signedPayload: String,
    val signature: String,
    val signingKeyLevel: String,
    val clockJson: String,
    val uploaded: Boolean,
    val quarantineCode: String? = null,
)
