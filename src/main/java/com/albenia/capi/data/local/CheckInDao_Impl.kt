/*
 * Implements the check-in DAO over a RoomDatabase. Two insert adapters hold INSERT OR ABORT
 * statements and bind each entity field by position. The query methods prepare SQLite statements
 * on a connection lent by Room and map the columns back to CheckInEntity. insertWithPhotos wraps
 * the inherited two-step insert in one outer transaction. Writes run as writable transactional
 * work and the one-shot reads as read-only work, while running() re-runs its query whenever
 * check_ins changes. Every prepared statement is closed in a finally block, so a thrown error
 * never leaves one open.
 */
package com.albenia.capi.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(
	"CAST_NEVER_SUCCEEDS",
	"UNCHECKED_CAST",
	"NAME_SHADOWING",
	"REDUNDANT_PROJECTION",
	"RedundantVisibilityModifier",
	"UNUSED_ANONYMOUS_PARAMETER",
	"DEPRECATION",
	"REDUNDANT_NULLABLE",
	"REMOVAL"
)
public class CheckInDao_Impl(
	db: RoomDatabase,
) : CheckInDao() {
	/**
	 * The database every method runs against; it is set once in init and never reassigned.
	 */
	private val __db: RoomDatabase

	private val __insertAdapterOfCheckInEntity: EntityInsertAdapter<CheckInEntity>

	private val __insertAdapterOfCheckInPhotoEntity: EntityInsertAdapter<CheckInPhotoEntity>
	init {
		this.__db = db
		// The column list and placeholder order must match the bind indices below, from 1 for id
		// to 12 for endQuarantineCode. OR ABORT makes a duplicate id throw and undoes that
		// statement.
		this.__insertAdapterOfCheckInEntity = object : EntityInsertAdapter<CheckInEntity>() {
			protected override fun createQuery(): String =
					"INSERT OR ABORT INTO `check_ins` (`id`,`study`,`definitionVersion`,`dataRevision`,`title`,`summary`,`requestJson`,`confirmedAtMillis`,`endedClockJson`,`endReason`,`endUploaded`,`endQuarantineCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: CheckInEntity) {
				statement.bindText(1, entity.id)
				statement.bindText(2, entity.study)
				statement.bindLong(3, entity.definitionVersion.toLong())
				statement.bindLong(4, entity.dataRevision.toLong())
				statement.bindText(5, entity.title)
				statement.bindText(6, entity.summary)
				statement.bindText(7, entity.requestJson)
				statement.bindLong(8, entity.confirmedAtMillis)
				// Nullable end fields are bound as SQL NULL rather than text, so a freshly
				// inserted check-in is still matched by the endedClockJson IS NULL queries.
				val _tmpendedClockJson: String? = entity.endedClockJson
				if (_tmpendedClockJson == null) {
					statement.bindNull(9)
				} else {
					statement.bindText(9, _tmpendedClockJson)
				}
				val _tmpendReason: String? = entity.endReason
				if (_tmpendReason == null) {
					statement.bindNull(10)
				} else {
					statement.bindText(10, _tmpendReason)
				}
				// Booleans are stored as 1 or 0, and the reads map any nonzero value back to true.
				val _tmp: Int = if (entity.endUploaded) 1 else 0
				statement.bindLong(11, _tmp.toLong())
				val _tmpendQuarantineCode: String? = entity.endQuarantineCode
				if (_tmpendQuarantineCode == null) {
					statement.bindNull(12)
				} else {
					statement.bindText(12, _tmpendQuarantineCode)
				}
			}
		}
		// Photo rows carry eleven columns, and checkInId links each one to its check-in;
		// photoCount filters on that column.
		this.__insertAdapterOfCheckInPhotoEntity = object : EntityInsertAdapter<CheckInPhotoEntity>() {
			protected override fun createQuery(): String =
					"INSERT OR ABORT INTO `check_in_photos` (`id`,`checkInId`,`category`,`filePath`,`sha256`,`signedPayload`,`signature`,`signingKeyLevel`,`clockJson`,`uploaded`,`quarantineCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: CheckInPhotoEntity) {
				statement.bindText(1, entity.id)
				statement.bindText(2, entity.checkInId)
				statement.bindText(3, entity.category)
				statement.bindText(4, entity.filePath)
				statement.bindText(5, entity.sha256)
				statement.bindText(6, entity.signedPayload)
				statement.bindText(7, entity.signature)
				statement.bindText(8, entity.signingKeyLevel)
				statement.bindText(9, entity.clockJson)
				val _tmp: Int = if (entity.uploaded) 1 else 0
				statement.bindLong(10, _tmp.toLong())
				// quarantineCode is the only nullable photo field; every other field is bound as
				// text or long.
				val _tmpquarantineCode: String? = entity.quarantineCode
				if (_tmpquarantineCode == null) {
					statement.bindNull(11)
				} else {
					statement.bindText(11, _tmpquarantineCode)
				}
			}
		}
	}

	/**
	 * Runs as writable work inside a transaction; the adapter executes its prepared insert for the
	 * single entity.
	 */
	public override suspend fun insert(checkIn: CheckInEntity): Unit = performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfCheckInEntity.insert(_connection, checkIn)
	}

	/**
	 * All photos in the list are inserted inside one transaction, so a conflicting photo throws
	 * and none of the batch stays. An empty list writes nothing.
	 */
	public override suspend fun insertPhotos(photos: List<CheckInPhotoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfCheckInPhotoEntity.insert(_connection, photos)
	}

	/**
	 * Opens the outer transaction and runs the base-class body, whose insert and insertPhotos
	 * calls join it. If either call throws, neither the check-in nor its photos remain.
	 */
	public override suspend fun insertWithPhotos(checkIn: CheckInEntity, photos: List<CheckInPhotoEntity>): Unit = performInTransactionSuspending(__db) {
		super@CheckInDao_Impl.insertWithPhotos(checkIn, photos)
	}

	public override fun running(): Flow<CheckInEntity?> {
		val _sql: String = "SELECT * FROM check_ins WHERE endedClockJson IS NULL ORDER BY confirmedAtMillis DESC LIMIT 1"
		// The Flow watches only check_ins, so inserting photos does not trigger a new emission.
		return createFlow(__db, false, arrayOf("check_ins")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				// Column indices are looked up by name on each run, and a missing column throws
				// instead of reading the wrong slot.
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfStudy: Int = getColumnIndexOrThrow(_stmt, "study")
				val _columnIndexOfDefinitionVersion: Int = getColumnIndexOrThrow(_stmt, "definitionVersion")
				val _columnIndexOfDataRevision: Int = getColumnIndexOrThrow(_stmt, "dataRevision")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
				val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "requestJson")
				val _columnIndexOfConfirmedAtMillis: Int = getColumnIndexOrThrow(_stmt, "confirmedAtMillis")
				val _columnIndexOfEndedClockJson: Int = getColumnIndexOrThrow(_stmt, "endedClockJson")
				val _columnIndexOfEndReason: Int = getColumnIndexOrThrow(_stmt, "endReason")
				val _columnIndexOfEndUploaded: Int = getColumnIndexOrThrow(_stmt, "endUploaded")
				val _columnIndexOfEndQuarantineCode: Int = getColumnIndexOrThrow(_stmt, "endQuarantineCode")
				val _result: CheckInEntity?
				if (_stmt.step()) {
					val _tmpId: String
					_tmpId = _stmt.getText(_columnIndexOfId)
					val _tmpStudy: String
					_tmpStudy = _stmt.getText(_columnIndexOfStudy)
					val _tmpDefinitionVersion: Int
					// Integer columns are read as Long and narrowed to Int to fit the entity
					// fields.
					_tmpDefinitionVersion = _stmt.getLong(_columnIndexOfDefinitionVersion).toInt()
					val _tmpDataRevision: Int
					_tmpDataRevision = _stmt.getLong(_columnIndexOfDataRevision).toInt()
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpSummary: String
					_tmpSummary = _stmt.getText(_columnIndexOfSummary)
					val _tmpRequestJson: String
					_tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
					val _tmpConfirmedAtMillis: Long
					_tmpConfirmedAtMillis = _stmt.getLong(_columnIndexOfConfirmedAtMillis)
					val _tmpEndedClockJson: String?
					if (_stmt.isNull(_columnIndexOfEndedClockJson)) {
						_tmpEndedClockJson = null
					} else {
						_tmpEndedClockJson = _stmt.getText(_columnIndexOfEndedClockJson)
					}
					val _tmpEndReason: String?
					if (_stmt.isNull(_columnIndexOfEndReason)) {
						_tmpEndReason = null
					} else {
						_tmpEndReason = _stmt.getText(_columnIndexOfEndReason)
					}
					val _tmpEndUploaded: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfEndUploaded).toInt()
					_tmpEndUploaded = _tmp != 0
					val _tmpEndQuarantineCode: String?
					if (_stmt.isNull(_columnIndexOfEndQuarantineCode)) {
						_tmpEndQuarantineCode = null
					} else {
						_tmpEndQuarantineCode = _stmt.getText(_columnIndexOfEndQuarantineCode)
					}
					// Arguments are positional in the entity's constructor order, from id to
					// endQuarantineCode.
					_result = CheckInEntity(_tmpId,_tmpStudy,_tmpDefinitionVersion,_tmpDataRevision,_tmpTitle,_tmpSummary,_tmpRequestJson,_tmpConfirmedAtMillis,_tmpEndedClockJson,_tmpEndReason,_tmpEndUploaded,_tmpEndQuarantineCode)
				} else {
					_result = null
				}
				_result
			} finally {
				// Closing in finally releases the statement even when a column lookup or read
				// throws.
				_stmt.close()
			}
		}
	}

	public override suspend fun runningNow(): CheckInEntity? {
		val _sql: String = "SELECT * FROM check_ins WHERE endedClockJson IS NULL ORDER BY confirmedAtMillis DESC LIMIT 1"
		// Runs the same query as running() once, as read-only work outside a transaction, so later
		// changes are not observed.
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfStudy: Int = getColumnIndexOrThrow(_stmt, "study")
				val _columnIndexOfDefinitionVersion: Int = getColumnIndexOrThrow(_stmt, "definitionVersion")
				val _columnIndexOfDataRevision: Int = getColumnIndexOrThrow(_stmt, "dataRevision")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
				val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "requestJson")
				val _columnIndexOfConfirmedAtMillis: Int = getColumnIndexOrThrow(_stmt, "confirmedAtMillis")
				val _columnIndexOfEndedClockJson: Int = getColumnIndexOrThrow(_stmt, "endedClockJson")
				val _columnIndexOfEndReason: Int = getColumnIndexOrThrow(_stmt, "endReason")
				val _columnIndexOfEndUploaded: Int = getColumnIndexOrThrow(_stmt, "endUploaded")
				val _columnIndexOfEndQuarantineCode: Int = getColumnIndexOrThrow(_stmt, "endQuarantineCode")
				val _result: CheckInEntity?
				if (_stmt.step()) {
					val _tmpId: String
					_tmpId = _stmt.getText(_columnIndexOfId)
					val _tmpStudy: String
					_tmpStudy = _stmt.getText(_columnIndexOfStudy)
					val _tmpDefinitionVersion: Int
					_tmpDefinitionVersion = _stmt.getLong(_columnIndexOfDefinitionVersion).toInt()
					val _tmpDataRevision: Int
					_tmpDataRevision = _stmt.getLong(_columnIndexOfDataRevision).toInt()
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpSummary: String
					_tmpSummary = _stmt.getText(_columnIndexOfSummary)
					val _tmpRequestJson: String
					_tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
					val _tmpConfirmedAtMillis: Long
					_tmpConfirmedAtMillis = _stmt.getLong(_columnIndexOfConfirmedAtMillis)
					val _tmpEndedClockJson: String?
					if (_stmt.isNull(_columnIndexOfEndedClockJson)) {
						_tmpEndedClockJson = null
					} else {
						_tmpEndedClockJson = _stmt.getText(_columnIndexOfEndedClockJson)
					}
					val _tmpEndReason: String?
					if (_stmt.isNull(_columnIndexOfEndReason)) {
						_tmpEndReason = null
					} else {
						_tmpEndReason = _stmt.getText(_columnIndexOfEndReason)
					}
					val _tmpEndUploaded: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfEndUploaded).toInt()
					_tmpEndUploaded = _tmp != 0
					val _tmpEndQuarantineCode: String?
					if (_stmt.isNull(_columnIndexOfEndQuarantineCode)) {
						_tmpEndQuarantineCode = null
					} else {
						_tmpEndQuarantineCode = _stmt.getText(_columnIndexOfEndQuarantineCode)
					}
					_result = CheckInEntity(_tmpId,_tmpStudy,_tmpDefinitionVersion,_tmpDataRevision,_tmpTitle,_tmpSummary,_tmpRequestJson,_tmpConfirmedAtMillis,_tmpEndedClockJson,_tmpEndReason,_tmpEndUploaded,_tmpEndQuarantineCode)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override suspend fun photoCount(checkInId: String): Int {
		val _sql: String = "SELECT COUNT(*) FROM check_in_photos WHERE checkInId = ?"
		// Runs as read-only work, binding the id to the single placeholder.
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				_stmt.bindText(1, checkInId)
				val _result: Int
				// COUNT(*) always returns one row, so an unknown checkInId gives 0 from the count
				// itself rather than from the fallback branch.
				if (_stmt.step()) {
					val _tmp: Int
					_tmp = _stmt.getLong(0).toInt()
					_result = _tmp
				} else {
					_result = 0
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * The end fields are written only while endedClockJson is still NULL. For example, a second
	 * call for the same id matches no row, and the first clock and reason stay in place.
	 */
	public override suspend fun end(
		id: String,
		clockJson: String,
		reason: String,
	): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE check_ins SET endedClockJson = ?, endReason = ? WHERE id = ? AND endedClockJson IS NULL"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			// Placeholders are bound in SQL order: clock, reason, then the id in the WHERE clause.
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, clockJson)
			_argIndex = 2
			_stmt.bindText(_argIndex, reason)
			_argIndex = 3
			_stmt.bindText(_argIndex, id)
			// A single step executes the update. The changed-row count is not read, so an end that
			// matches no row returns normally.
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	public companion object {
		/**
		 * The list is empty because every column maps directly to text, a long, or a 0/1 boolean.
		 */
		public fun getRequiredConverters(): List<KClass<*>> = emptyList()
	}
}
