/*
 * Defines the database schema that AppDatabase stores: five tables, their indexes, and how the
 * database is created, checked and migrated when it opens. createOpenDelegate supplies SQL that
 * creates the tables on a fresh database and a validator that compares each table's real layout
 * with the expected one once migrations have run. createInvalidationTracker and clearAllTables
 * name the same five tables, so observers and wipes cover the same set. DAOs are built lazily
 * around this instance, and the accessor methods at the end hand out one shared object per DAO
 * type.
 */
package com.albenia.capi.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built only on first access, through the matching accessor at the end of the class,
   * and receives this database. Kotlin's default lazy is synchronized, so concurrent first calls
   * still produce a single instance for the life of the database object.
   */
  private val _studyPackageDao: Lazy<StudyPackageDao> = lazy {
    StudyPackageDao_Impl(this)
  }

  private val _checkInDao: Lazy<CheckInDao> = lazy {
    CheckInDao_Impl(this)
  }

  private val _interviewDao: Lazy<InterviewDao> = lazy {
    InterviewDao_Impl(this)
  }

  private val _integrityEventDao: Lazy<IntegrityEventDao> = lazy {
    IntegrityEventDao_Impl(this)
  }

  private val _queueDao: Lazy<QueueDao> = lazy {
    QueueDao_Impl(this)
  }

  /**
   * Room uses this delegate to create, migrate and validate the schema at version 3. The first
   * hash must equal the identity_hash that createAllTables writes into room_master_table. A stored
   * hash that differs while the version is unchanged signals a schema change that no version bump
   * covers.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "6db7edfd4320a7fa8059bb855b918b09", "906b2e97341bdf78871755809065192d") {
      // Runs only when the database file is new. IF NOT EXISTS keeps a repeated call from failing
      // on tables that already exist. Each column definition here must match the matching
      // TableInfo in onValidateSchema, or the first open after a migration fails validation.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The primary key spans study, version and dataRevision, so one study can hold several
        // packages. For example, (s, 2, 1) and (s, 2, 2) are separate rows, while a second insert
        // of (s, 2, 1) conflicts with the first.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `study_packages` (`study` TEXT NOT NULL, `version` INTEGER NOT NULL, `dataRevision` INTEGER NOT NULL, `title` TEXT NOT NULL, `isDraft` INTEGER NOT NULL, `definitionJson` TEXT NOT NULL, `fieldworkJson` TEXT NOT NULL, `fetchedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`study`, `version`, `dataRevision`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `check_ins` (`id` TEXT NOT NULL, `study` TEXT NOT NULL, `definitionVersion` INTEGER NOT NULL, `dataRevision` INTEGER NOT NULL, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `requestJson` TEXT NOT NULL, `confirmedAtMillis` INTEGER NOT NULL, `endedClockJson` TEXT, `endReason` TEXT, `endUploaded` INTEGER NOT NULL, `endQuarantineCode` TEXT, PRIMARY KEY(`id`))")
        // checkInId is a plain TEXT column with no foreign key, so the database does not check
        // that a matching check_ins row exists and does not delete photos along with their
        // check-in.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `check_in_photos` (`id` TEXT NOT NULL, `checkInId` TEXT NOT NULL, `category` TEXT NOT NULL, `filePath` TEXT NOT NULL, `sha256` TEXT NOT NULL, `signedPayload` TEXT NOT NULL, `signature` TEXT NOT NULL, `signingKeyLevel` TEXT NOT NULL, `clockJson` TEXT NOT NULL, `uploaded` INTEGER NOT NULL, `quarantineCode` TEXT, PRIMARY KEY(`id`))")
        // Indexing checkInId lets per-check-in photo queries avoid a full table scan. The name,
        // column and ascending order are checked again in onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_check_in_photos_checkInId` ON `check_in_photos` (`checkInId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `interviews` (`id` TEXT NOT NULL, `checkInId` TEXT NOT NULL, `definitionVersion` INTEGER NOT NULL, `dataRevision` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `state` TEXT NOT NULL, `startedClockJson` TEXT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `endedClockJson` TEXT, `locationJson` TEXT, `answersJson` TEXT NOT NULL, `answeredAtJson` TEXT NOT NULL, `abandonCode` INTEGER, `abandonText` TEXT, `page` INTEGER NOT NULL, `uploadedRevision` INTEGER NOT NULL, `quarantinedRevision` INTEGER, `quarantineCode` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_interviews_checkInId` ON `interviews` (`checkInId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `integrity_events` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `checkInId` TEXT, `interviewId` TEXT, `atClockJson` TEXT NOT NULL, `detailsJson` TEXT NOT NULL, `uploaded` INTEGER NOT NULL, `quarantineCode` TEXT, PRIMARY KEY(`id`))")
        // room_master_table holds the identity hash. Room reads it on later opens to decide
        // whether the stored schema matches this class.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6db7edfd4320a7fa8059bb855b918b09')")
      }

      // Drops the five data tables but leaves room_master_table in place. createAllTables then
      // rewrites the hash with INSERT OR REPLACE, so the old row is overwritten rather than
      // duplicated.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `study_packages`")
        connection.execSQL("DROP TABLE IF EXISTS `check_ins`")
        connection.execSQL("DROP TABLE IF EXISTS `check_in_photos`")
        connection.execSQL("DROP TABLE IF EXISTS `interviews`")
        connection.execSQL("DROP TABLE IF EXISTS `integrity_events`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, not only on creation. Change tracking has to be set up on this
      // connection before DAO queries can notify observers of writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step, so triggers attached to full-text tables cannot fire while
      // tables are being altered.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table in a fixed order and compares it with the
      // layout read from the live connection. The first mismatch returns a failure whose message
      // shows the entity class, then Expected and Found. Columns are keyed by name, and the order
      // of put calls does not matter.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsStudyPackages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // In Column, the boolean is NOT NULL and the integer is the column's 1-based position in
        // the primary key, with 0 meaning not part of the key. Here study is 1, version 2 and
        // dataRevision 3, matching PRIMARY KEY(study, version, dataRevision).
        _columnsStudyPackages.put("study", TableInfo.Column("study", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyPackages.put("version", TableInfo.Column("version", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyPackages.put("dataRevision", TableInfo.Column("dataRevision", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyPackages.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyPackages.put("isDraft", TableInfo.Column("isDraft", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyPackages.put("definitionJson", TableInfo.Column("definitionJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyPackages.put("fieldworkJson", TableInfo.Column("fieldworkJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyPackages.put("fetchedAtMillis", TableInfo.Column("fetchedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStudyPackages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStudyPackages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStudyPackages: TableInfo = TableInfo("study_packages", _columnsStudyPackages, _foreignKeysStudyPackages, _indicesStudyPackages)
        val _existingStudyPackages: TableInfo = read(connection, "study_packages")
        // Returning at the first mismatch means any tables listed after this one are not checked
        // in that run.
        if (!_infoStudyPackages.equals(_existingStudyPackages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |study_packages(com.albenia.capi.data.local.StudyPackageEntity).
              | Expected:
              |""".trimMargin() + _infoStudyPackages + """
              |
              | Found:
              |""".trimMargin() + _existingStudyPackages)
        }
        val _columnsCheckIns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCheckIns.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckIns.put("study", TableInfo.Column("study", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckIns.put("definitionVersion", TableInfo.Column("definitionVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Unlike in study_packages, dataRevision here has key position 0, because check_ins is
        // keyed on id alone.
        _columnsCheckIns.put("dataRevision", TableInfo.Column("dataRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckIns.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckIns.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckIns.put("requestJson", TableInfo.Column("requestJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckIns.put("confirmedAtMillis", TableInfo.Column("confirmedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // false marks a nullable column, which matches the TEXT column without NOT NULL in
        // createAllTables. Flipping either side alone makes validation fail.
        _columnsCheckIns.put("endedClockJson", TableInfo.Column("endedClockJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckIns.put("endReason", TableInfo.Column("endReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckIns.put("endUploaded", TableInfo.Column("endUploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckIns.put("endQuarantineCode", TableInfo.Column("endQuarantineCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCheckIns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCheckIns: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCheckIns: TableInfo = TableInfo("check_ins", _columnsCheckIns, _foreignKeysCheckIns, _indicesCheckIns)
        val _existingCheckIns: TableInfo = read(connection, "check_ins")
        if (!_infoCheckIns.equals(_existingCheckIns)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |check_ins(com.albenia.capi.data.local.CheckInEntity).
              | Expected:
              |""".trimMargin() + _infoCheckIns + """
              |
              | Found:
              |""".trimMargin() + _existingCheckIns)
        }
        val _columnsCheckInPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCheckInPhotos.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckInPhotos.put("checkInId", TableInfo.Column("checkInId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckInPhotos.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckInPhotos.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckInPhotos.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckInPhotos.put("signedPayload", TableInfo.Column("signedPayload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckInPhotos.put("signature", TableInfo.Column("signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckInPhotos.put("signingKeyLevel", TableInfo.Column("signingKeyLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckInPhotos.put("clockJson", TableInfo.Column("clockJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckInPhotos.put("uploaded", TableInfo.Column("uploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckInPhotos.put("quarantineCode", TableInfo.Column("quarantineCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCheckInPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCheckInPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index must match the CREATE INDEX statement in name, non-uniqueness, column
        // list and ASC order. An index created under another name by a migration would not compare
        // equal.
        _indicesCheckInPhotos.add(TableInfo.Index("index_check_in_photos_checkInId", false, listOf("checkInId"), listOf("ASC")))
        val _infoCheckInPhotos: TableInfo = TableInfo("check_in_photos", _columnsCheckInPhotos, _foreignKeysCheckInPhotos, _indicesCheckInPhotos)
        val _existingCheckInPhotos: TableInfo = read(connection, "check_in_photos")
        if (!_infoCheckInPhotos.equals(_existingCheckInPhotos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |check_in_photos(com.albenia.capi.data.local.CheckInPhotoEntity).
              | Expected:
              |""".trimMargin() + _infoCheckInPhotos + """
              |
              | Found:
              |""".trimMargin() + _existingCheckInPhotos)
        }
        val _columnsInterviews: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsInterviews.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("checkInId", TableInfo.Column("checkInId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("definitionVersion", TableInfo.Column("definitionVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("dataRevision", TableInfo.Column("dataRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("startedClockJson", TableInfo.Column("startedClockJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("startedAtMillis", TableInfo.Column("startedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("endedClockJson", TableInfo.Column("endedClockJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("locationJson", TableInfo.Column("locationJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("answersJson", TableInfo.Column("answersJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("answeredAtJson", TableInfo.Column("answeredAtJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // abandonCode is the only nullable INTEGER column in the schema. Its expected definition
        // must stay nullable to match the table.
        _columnsInterviews.put("abandonCode", TableInfo.Column("abandonCode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("abandonText", TableInfo.Column("abandonText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("page", TableInfo.Column("page", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("uploadedRevision", TableInfo.Column("uploadedRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // quarantinedRevision is nullable, while uploadedRevision is NOT NULL. Each side of the
        // comparison has to keep that pairing.
        _columnsInterviews.put("quarantinedRevision", TableInfo.Column("quarantinedRevision", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInterviews.put("quarantineCode", TableInfo.Column("quarantineCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInterviews: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInterviews: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesInterviews.add(TableInfo.Index("index_interviews_checkInId", false, listOf("checkInId"), listOf("ASC")))
        val _infoInterviews: TableInfo = TableInfo("interviews", _columnsInterviews, _foreignKeysInterviews, _indicesInterviews)
        val _existingInterviews: TableInfo = read(connection, "interviews")
        if (!_infoInterviews.equals(_existingInterviews)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |interviews(com.albenia.capi.data.local.InterviewEntity).
              | Expected:
              |""".trimMargin() + _infoInterviews + """
              |
              | Found:
              |""".trimMargin() + _existingInterviews)
        }
        val _columnsIntegrityEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIntegrityEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntegrityEvents.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both checkInId and interviewId may be null, so an event row can refer to neither, to one
        // or to both. No index is declared on either column.
        _columnsIntegrityEvents.put("checkInId", TableInfo.Column("checkInId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntegrityEvents.put("interviewId", TableInfo.Column("interviewId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntegrityEvents.put("atClockJson", TableInfo.Column("atClockJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntegrityEvents.put("detailsJson", TableInfo.Column("detailsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntegrityEvents.put("uploaded", TableInfo.Column("uploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntegrityEvents.put("quarantineCode", TableInfo.Column("quarantineCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIntegrityEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIntegrityEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIntegrityEvents: TableInfo = TableInfo("integrity_events", _columnsIntegrityEvents, _foreignKeysIntegrityEvents, _indicesIntegrityEvents)
        val _existingIntegrityEvents: TableInfo = read(connection, "integrity_events")
        if (!_infoIntegrityEvents.equals(_existingIntegrityEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |integrity_events(com.albenia.capi.data.local.IntegrityEventEntity).
              | Expected:
              |""".trimMargin() + _infoIntegrityEvents + """
              |
              | Found:
              |""".trimMargin() + _existingIntegrityEvents)
        }
        // Reached only after all five tables matched their expected layout.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because no full-text shadow tables or views are declared. The tracker
   * watches exactly the five data tables, so a write to any of them can notify observers that
   * depend on it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "study_packages", "check_ins",
        "check_in_photos", "interviews", "integrity_events")
  }

  /**
   * The false argument tells performClear that no foreign keys need handling, which matches the
   * schema: none of the five tables declares one.
   */
  public override fun clearAllTables() {
    super.performClear(false, "study_packages", "check_ins", "check_in_photos", "interviews",
        "integrity_events")
  }

  /**
   * Keyed by DAO interface, each entry lists the converter classes that DAO's implementation
   * reports. Room uses the map to check that the converters each DAO needs were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(StudyPackageDao::class, StudyPackageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CheckInDao::class, CheckInDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InterviewDao::class, InterviewDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(IntegrityEventDao::class, IntegrityEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QueueDao::class, QueueDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration needs a spec object, and createAutoMigrations
   * receives nothing it would need to look up.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // The two steps chain, so a version 1 database reaches version 3 by running 1→2 and then 2→3.
    // Moving to a version 4 requires adding a 3→4 step here along with the version change in
    // createOpenDelegate.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(AppDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_2_3_Impl())
    return _autoMigrations
  }

  /**
   * Every accessor returns the cached value of its lazy field, so repeated calls on one database
   * hand back the same DAO object.
   */
  public override fun studyPackages(): StudyPackageDao = _studyPackageDao.value

  public override fun checkIns(): CheckInDao = _checkInDao.value

  public override fun interviews(): InterviewDao = _interviewDao.value

  public override fun events(): IntegrityEventDao = _integrityEventDao.value

  public override fun queue(): QueueDao = _queueDao.value
}
