/*
 * Implements the integrity event DAO with hand-bound SQLite statements. An insert adapter writes
 * an event's eight columns by position, pending reads rows that are still unsent and unquarantined
 * back into entities, and two updates set the uploaded flag or the quarantine code on one row.
 * Each call runs inside performSuspending on the connection it supplies, and the statements
 * prepared here are closed in a finally block. A caller inserts events, fetches a batch with
 * pending, then marks each row uploaded or quarantined so that it drops out of later batches.
 */
package com.albenia.capi.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS")
public class IntegrityEventDao_Impl(
  __db: RoomDatabase,
) : IntegrityEventDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfIntegrityEventEntity: EntityInsertAdapter<IntegrityEventEntity>
  init {
    this.__db = __db
    // The adapter is built once per DAO instance and reused for every insert; with OR ABORT, a row
    // that breaks a table constraint aborts the statement and insert throws.
    this.__insertAdapterOfIntegrityEventEntity = object : EntityInsertAdapter<IntegrityEventEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `integrity_events` (`id`,`type`,`checkInId`,`interviewId`,`atClockJson`,`detailsJson`,`uploaded`,`quarantineCode`) VALUES (?,?,?,?,?,?,?,?)"

      // Positions follow the column list in createQuery, so adding or reordering a column means
      // changing both places together.
      protected override fun bind(statement: SQLiteStatement, entity: IntegrityEventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.type)
        val _tmpCheckInId: String? = entity.checkInId
        // A null checkInId, interviewId or quarantineCode is bound as SQL NULL rather than as
        // text, which keeps the quarantineCode IS NULL test in pending working.
        if (_tmpCheckInId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCheckInId)
        }
        val _tmpInterviewId: String? = entity.interviewId
        if (_tmpInterviewId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpInterviewId)
        }
        statement.bindText(5, entity.atClockJson)
        statement.bindText(6, entity.detailsJson)
        // The flag is stored as an integer, true as 1 and false as 0, to match the uploaded = 0
        // filter.
        val _tmp: Int = if (entity.uploaded) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmpQuarantineCode: String? = entity.quarantineCode
        if (_tmpQuarantineCode == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpQuarantineCode)
        }
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction (true).
   */
  public override suspend fun insert(event: IntegrityEventEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfIntegrityEventEntity.insert(_connection, event)
  }

  public override suspend fun pending(limit: Int): List<IntegrityEventEntity> {
    val _sql: String = "SELECT * FROM integrity_events WHERE uploaded = 0 AND quarantineCode IS NULL ORDER BY rowid LIMIT ?"
    // Runs read-only and without a transaction, since this path only selects.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are resolved once before the loop, and a missing column throws instead
        // of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCheckInId: Int = getColumnIndexOrThrow(_stmt, "checkInId")
        val _columnIndexOfInterviewId: Int = getColumnIndexOrThrow(_stmt, "interviewId")
        val _columnIndexOfAtClockJson: Int = getColumnIndexOrThrow(_stmt, "atClockJson")
        val _columnIndexOfDetailsJson: Int = getColumnIndexOrThrow(_stmt, "detailsJson")
        val _columnIndexOfUploaded: Int = getColumnIndexOrThrow(_stmt, "uploaded")
        val _columnIndexOfQuarantineCode: Int = getColumnIndexOrThrow(_stmt, "quarantineCode")
        val _result: MutableList<IntegrityEventEntity> = mutableListOf()
        // Each step moves to the next row in rowid order; for example, a limit of 50 with 3
        // matching rows gives a list of 3, and no match gives an empty list.
        while (_stmt.step()) {
          val _item: IntegrityEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCheckInId: String?
          if (_stmt.isNull(_columnIndexOfCheckInId)) {
            _tmpCheckInId = null
          } else {
            _tmpCheckInId = _stmt.getText(_columnIndexOfCheckInId)
          }
          val _tmpInterviewId: String?
          if (_stmt.isNull(_columnIndexOfInterviewId)) {
            _tmpInterviewId = null
          } else {
            _tmpInterviewId = _stmt.getText(_columnIndexOfInterviewId)
          }
          val _tmpAtClockJson: String
          _tmpAtClockJson = _stmt.getText(_columnIndexOfAtClockJson)
          val _tmpDetailsJson: String
          _tmpDetailsJson = _stmt.getText(_columnIndexOfDetailsJson)
          val _tmpUploaded: Boolean
          val _tmp: Int
          // Any non-zero value reads as true, so a stored 1 becomes uploaded.
          _tmp = _stmt.getLong(_columnIndexOfUploaded).toInt()
          _tmpUploaded = _tmp != 0
          val _tmpQuarantineCode: String?
          if (_stmt.isNull(_columnIndexOfQuarantineCode)) {
            _tmpQuarantineCode = null
          } else {
            _tmpQuarantineCode = _stmt.getText(_columnIndexOfQuarantineCode)
          }
          _item =
              IntegrityEventEntity(_tmpId,_tmpType,_tmpCheckInId,_tmpInterviewId,_tmpAtClockJson,_tmpDetailsJson,_tmpUploaded,_tmpQuarantineCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An id that matches no row updates nothing and raises no error; the quarantine code is left as
   * it was.
   */
  public override suspend fun markUploaded(id: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "UPDATE integrity_events SET uploaded = 1 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * This overwrites any earlier code and leaves the uploaded flag unchanged; either condition
   * alone keeps the row out of pending.
   */
  public override suspend fun quarantine(id: String, code: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE integrity_events SET quarantineCode = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, code)
      // The code binds to the first placeholder and the id to the second, matching their order in
      // the SQL.
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The list is empty because every column is a String, a nullable String or a Boolean and needs
   * no type converter.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
