/*
 * Room queries for an upload queue of check-in ends, interviews and photos. Pending reads return
 * rows not yet uploaded and not quarantined, oldest first. The mark and quarantine updates then
 * remove each row from those reads, and the two Flow queries count the same conditions.
 */
package com.albenia.capi.data.local

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QueueDao {
    @Query("SELECT * FROM checkIns WHERE uploaded=0 AND quarantineCode IS NULL ORDER BY updatedAtMillis")
    suspend fun pendingEnds(): List<CheckInEntity>

    /**
     * A row with revision 3 and uploadedRevision 2 is returned; once markInterviewUploaded stores
     * 3, it is not.
     */
    @Query("SELECT * FROM interviews WHERE revision>uploadedRevision AND quarantinedRevision IS NULL ORDER BY startedAtMillis")
    suspend fun pendingInterviews(): List<InterviewEntity>

    @Query("SELECT * FROM checkInPhotos WHERE uploaded=0 AND quarantineCode IS NULL ORDER BY takenAtMillis")
    suspend fun pendingPhotos(): List<CheckInPhotoEntity>

    @Query("UPDATE checkIns SET uploaded=1 WHERE id=:id")
    suspend fun markEndUploaded(id: String)

    /**
     * Storing the sent revision instead of a flag lets a later, higher revision queue the
     * interview again.
     */
    @Query("UPDATE interviews SET uploadedRevision=:revision WHERE id=:id")
    suspend fun markInterviewUploaded(id: String, revision: Int)

    @Query("UPDATE checkInPhotos SET uploaded=1 WHERE id=:id")
    suspend fun markPhotoUploaded(id: String)

    @Query("UPDATE checkIns SET quarantineCode=:code WHERE id=:id")
    suspend fun quarantineEnd(id: String, code: String)

    /**
     * Any non-null quarantinedRevision excludes the row from pendingInterviews, even if revision
     * later grows.
     */
    @Query("UPDATE interviews SET quarantinedRevision=:revision, quarantineCode=:code WHERE id=:id")
    suspend fun quarantineInterview(id: String, revision: Int, code: String)

    @Query("UPDATE checkInPhotos SET quarantineCode=:code WHERE id=:id")
    suspend fun quarantinePhoto(id: String, code: String)

    /**
     * The filters match the pending reads, but trackingEvents is counted without any condition.
     */
    @Query("SELECT (SELECT COUNT(*) FROM checkIns WHERE uploaded=0 AND quarantineCode IS NULL) checkInEnds,(SELECT COUNT(*) FROM interviews WHERE revision>uploadedRevision AND quarantinedRevision IS NULL) interviews,(SELECT COUNT(*) FROM checkInPhotos WHERE uploaded=0 AND quarantineCode IS NULL) photos,(SELECT COUNT(*) FROM trackingEvents) events")
    fun pending(): Flow<QueueCounts>

    /**
     * The events count is fixed at 0 in this query.
     */
    @Query("SELECT (SELECT COUNT(*) FROM checkIns WHERE quarantineCode IS NOT NULL) checkInEnds,(SELECT COUNT(*) FROM interviews WHERE quarantinedRevision IS NOT NULL) interviews,(SELECT COUNT(*) FROM checkInPhotos WHERE quarantineCode IS NOT NULL) photos,0 events")
    fun quarantined(): Flow<QueueCounts>
}
