/*
 * Upgrades the schema from version 1 to 2 by creating the interviews table and an index on its
 * checkInId column. IF NOT EXISTS lets both statements succeed when the table or index already
 * exists, and the tables that existed before are left untouched.
 */
package com.albenia.capi.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `interviews` (`id` TEXT NOT NULL, `checkInId` TEXT NOT NULL, `definitionVersion` INTEGER NOT NULL, `dataRevision` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `state` TEXT NOT NULL, `startedClockJson` TEXT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `endedClockJson` TEXT, `locationJson` TEXT, `answersJson` TEXT NOT NULL, `answeredAtJson` TEXT NOT NULL, `abandonCode` INTEGER, `abandonText` TEXT, `page` INTEGER NOT NULL, `uploadedRevision` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_interviews_checkInId` ON `interviews` (`checkInId`)")
    }
}
