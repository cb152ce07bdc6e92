/*
 * Declares the Room schema of five entity tables at version 3 and hands out one shared instance
 * per process; older databases upgrade through the listed automatic migrations.
 */
package com.albenia.capi.data.local

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
  entities = [
    StudyPackageEntity::class, CheckInEntity::class, CheckInPhotoEntity::class, InterviewEntity::class,
    IntegrityEventEntity::class,
  ],
  version = 3,
  autoMigrations = [
    AutoMigration(from = 1, to = 2),
    AutoMigration(from = 2, to = 3),
  ],
)
abstract class AppDatabase : RoomDatabase() {
  abstract fun queue(): QueueDao
  abstract fun studyPackages(): StudyPackageDao
  abstract fun interviews(): InterviewDao
  abstract fun events(): IntegrityEventDao
  abstract fun checkIns(): CheckInDao

  companion object {
    @Volatile private var instance: AppDatabase? = null

    /**
     * Double-checked locking: the volatile field is read without a lock, then rechecked inside
     * synchronized so concurrent first callers build only one database.
     */
    fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
      instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "capi.db")
        .build()
        .also { instance = it }
    }
  }
}
