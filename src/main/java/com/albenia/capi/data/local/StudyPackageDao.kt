/*
 * Persists study package rows and fetches one by study, version and data revision; a save that
 * conflicts with an existing row replaces it.
 */
package com.albenia.capi.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StudyPackageDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(pkg: StudyPackageEntity)

  /**
   * Returns null when no row matches all three values at once.
   */
  @Query("SELECT * FROM study_packages WHERE study = :study AND version = :version AND dataRevision = :dataRevision")
  suspend fun get(study: String, version: Int, dataRevision: Int): StudyPackageEntity?
}
