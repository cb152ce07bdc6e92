/*
 * Upgrades the schema from version 2 to 3: it adds nullable quarantine columns to check_ins,
 * check_in_photos and interviews, and creates the integrity_events table. Every added column
 * defaults to NULL, so rows stored before the upgrade hold NULL in each new column.
 */
package com.albenia.capi.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `check_ins` ADD COLUMN `endQuarantineCode` TEXT DEFAULT NULL")
        connection.execSQL("ALTER TABLE `check_in_photos` ADD COLUMN `quarantineCode` TEXT DEFAULT NULL")
        connection.execSQL("ALTER TABLE `interviews` ADD COLUMN `quarantinedRevision` INTEGER DEFAULT NULL")
        connection.execSQL("ALTER TABLE `interviews` ADD COLUMN `quarantineCode` TEXT DEFAULT NULL")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `integrity_events` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `checkInId` TEXT, `interviewId` TEXT, `atClockJson` TEXT NOT NULL, `detailsJson` TEXT NOT NULL, `uploaded` INTEGER NOT NULL, `quarantineCode` TEXT, PRIMARY KEY(`id`))")
    }
}
