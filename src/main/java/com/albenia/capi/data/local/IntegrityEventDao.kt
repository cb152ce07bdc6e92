/*
 * Declares the storage calls for integrity events: insert a row, fetch a bounded batch that is
 * neither uploaded nor quarantined, then mark one row uploaded or give it a quarantine code.
 */
package com.albenia.capi.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface IntegrityEventDao {

    @Insert
    suspend fun insert(event: IntegrityEventEntity)

    @Query("SELECT * FROM integrity_events WHERE uploaded = 0 AND quarantineCode IS NULL ORDER BY rowid LIMIT :limit")
    suspend fun pending(limit: Int): List<IntegrityEventEntity>

    @Query("UPDATE integrity_events SET uploaded = 1 WHERE id = :id")
    suspend fun markUploaded(id: String)

    @Query("UPDATE integrity_events SET quarantineCode = :code WHERE id = :id")
    suspend fun quarantine(id: String, code: String)
}
