/*
 * One stored interview row in the "interviews" table, with its answers, clocks and location kept
 * as JSON text. QueueDao treats it as awaiting upload while revision exceeds uploadedRevision and
 * quarantinedRevision is null.
 */
package com.albenia.capi.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "interviews")
data class InterviewEntity(
    @PrimaryKey val id: String,
    val checkInId: String,
    val definitionVersion: Int,
    val dataRevision: Int,
    val revision: Int,
    val state: String,
    val startedClockJson: String,
    val startedAtMillis: Long,
    val endedClockJson: String?,
    val locationJson: String?,
    val answersJson: String,
    val answeredAtJson: String,
    val abandonCode: Int?,
    val abandonText: String?,
    val page: Int,
    val uploadedRevision: Int,
    val quarantinedRevision: Int? = null,
    val quarantineCode: String? = null,
)
