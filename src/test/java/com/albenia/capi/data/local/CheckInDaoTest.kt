/*
 * Checks that insertWithPhotos stores a check-in and its photos together, using a fresh in-memory
 * Room database. A second insert whose photo id clashes fails as a whole, and the earlier check-in
 * is left in place.
 */
package com.albenia.capi.data.local

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CheckInDaoTest {
    /**
     * Only the id and the confirmation time vary, so records built from the same arguments compare
     * equal.
     */
    private fun checkIn(id: String, confirmedAt: Long) =
        CheckInEntity(id, "s1", 2, 7, "Title", "summary", "{}", confirmedAt, null, null, false)

    private fun photo(id: String, checkInId: String) =
        CheckInPhotoEntity(id, checkInId, "front", "/f/$id.jpg", "ab".repeat(32), "{}", "sig", "TEE", "{}", false)

    @Test
    fun `a check-in is stored with its photos, or not at all`() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java).build()
        val photos = listOf(photo("p1", "c1"), photo("p2", "c1"))
        db.checkIns().insertWithPhotos(checkIn("c1", 1_000), photos)

        assertEquals(checkIn("c1", 1_000), db.checkIns().runningNow())
        assertEquals(2, db.checkIns().photoCount("c1"))
        // The photos inserted with the check-in also appear in the queue's pending photos.
        assertEquals(photos.toSet(), db.queue().pendingPhotos().toSet())

        // A photo id that is taken already aborts the insert, and the newer check-in goes with it.
        val failed = runCatching { db.checkIns().insertWithPhotos(checkIn("c2", 2_000), listOf(photo("p1", "c2"))) }
        assertTrue(failed.isFailure)
        // c1 is still the running check-in, showing that c2 was rolled back with its photo.
        assertEquals("c1", db.checkIns().runningNow()?.id)
        db.close()
    }
}
