/*
 * Room DAO for check-in rows and their photo rows. Both inserts abort on a key conflict, and
 * insertWithPhotos runs them together. The two reads return the newest check-in whose
 * endedClockJson is still null, ordered by confirmedAtMillis.
 */
package com.albenia.capi.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class CheckInDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insert(checkIn: CheckInEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertPhotos(photos: List<CheckInPhotoEntity>)

    /**
     * Room runs this body in one transaction, so if the photo insert fails the check-in row is
     * rolled back as well.
     */
    @Transaction
    open suspend fun insertWithPhotos(
        checkIn: CheckInEntity,
        photos: List<CheckInPhotoEntity>,
    ) {
        insert(checkIn)
        insertPhotos(photos)
    }

    @Query(
        "SELECT * FROM check_ins WHERE endedClockJson IS NULL ORDER BY confirmedAtMillis DESC LIMIT 1",
    )
    /**
     * Emits null when every check-in has ended, and emits again after any change to check_ins.
     */
    abstract fun running(): Flow<CheckInEntity?>

    @Query(
        "SELECT * FROM check_ins WHERE endedClockJson IS NULL ORDER BY confirmedAtMillis DESC LIMIT 1",
    )
    /**
     * This is the one-shot form of running(), for callers that need the current value rather than
     * a stream.
     */
    abstract suspend fun runningNow(): CheckInEntity?

    @Query("SELECT COUNT(*) FROM check_in_photos WHERE checkInId = :checkInId")
    abstract suspend fun photoCount(checkInId: String): Int

    /** Sets the end fields exactly once; later end attempts are no-ops. */
    @Query(
        "UPDATE check_ins SET endedClockJson = :clockJson, endReason = :reason " +
            "WHERE id = :id AND endedClockJson IS NULL",
    )
    abstract suspend fun end(id: String, clockJson: String, reason: String)
}
