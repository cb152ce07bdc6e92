package com.albenia.capi.data.local

import androidx.room.Entity

/**
 * One fetched package version. Keyed by `(study, version, dataRevision)`.
 */
@Entity(tableName = "study_packages", primaryKeys = ["study", "version", "dataRevision"])
data class StudyPackageEntity(
    val study: String,
    val version: Int,
    val dataRevision: Int,
    val title: String,
    val isDraft: Boolean,
    val definitionJson: String,
    val fieldworkJson: String,
    val fetchedAtMillis: Long,
)
