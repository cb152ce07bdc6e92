/*
 * Room queries over the interview table fetch or replace one row by id, and count or find rows per
 * check-in or study by state.
 */
package com.albenia.capi.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface InterviewDao {
    @Query("SELECT * FROM interview WHERE id = :id") suspend fun get(id: String): InterviewEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(interview: InterviewEntity)
    /**
     * The returned Flow emits again whenever Room sees the interview table change.
     */
    @Query("SELECT COUNT(*) FROM interview WHERE checkInId = :checkInId AND state = 'IN_PROGRESS'")
    fun inProgressCount(checkInId: String): Flow<Int>
    /**
     * With LIMIT 1, one row is returned if several are in progress, and null if none.
     */
    @Query("SELECT * FROM interview WHERE checkInId = :checkInId AND state = 'IN_PROGRESS' LIMIT 1")
    suspend fun inProgress(checkInId: String): InterviewEntity?
    @Query("SELECT COUNT(*) FROM interview WHERE checkInId = :checkInId AND state = 'COMPLETED'")
    fun completedIn(checkInId: String): Flow<Int>
    @Query("SELECT COUNT(*) FROM interview WHERE state = 'COMPLETED' AND studyId = :study")
    suspend fun completedInStudy(study: String): Int
}
