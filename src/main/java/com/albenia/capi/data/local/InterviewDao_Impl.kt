package com.albenia.capi.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class InterviewDao_Impl(
  __db: RoomDatabase,
) : InterviewDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfInterviewEntity: EntityUpsertAdapter<InterviewEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfInterviewEntity = EntityUpsertAdapter<InterviewEntity>(object : EntityInsertAdapter<InterviewEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `interviews` (`id`,`checkInId`,`definitionVersion`,`dataRevision`,`revision`,`state`,`startedClockJson`,`startedAtMillis`,`endedClockJson`,`locationJson`,`answersJson`,`answeredAtJson`,`abandonCode`,`abandonText`,`page`,`uploadedRevision`,`quarantinedRevision`,`quarantineCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: InterviewEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.checkInId)
        statement.bindLong(3, entity.definitionVersion.toLong())
        statement.bindLong(4, entity.dataRevision.toLong())
        statement.bindLong(5, entity.revision.toLong())
        statement.bindText(6, entity.state)
        statement.bindText(7, entity.startedClockJson)
        statement.bindLong(8, entity.startedAtMillis)
        val _tmpEndedClockJson: String? = entity.endedClockJson
        if (_tmpEndedClockJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEndedClockJson)
        }
        val _tmpLocationJson: String? = entity.locationJson
        if (_tmpLocationJson == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLocationJson)
        }
        statement.bindText(11, entity.answersJson)
        statement.bindText(12, entity.answeredAtJson)
        val _tmpAbandonCode: Int? = entity.abandonCode
        if (_tmpAbandonCode == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpAbandonCode.toLong())
        }
        val _tmpAbandonText: String? = entity.abandonText
        if (_tmpAbandonText == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpAbandonText)
        }
        statement.bindLong(15, entity.page.toLong())
        statement.bindLong(16, entity.uploadedRevision.toLong())
        val _tmpQuarantinedRevision: Int? = entity.quarantinedRevision
        if (_tmpQuarantinedRevision == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpQuarantinedRevision.toLong())
        }
        val _tmpQuarantineCode: String? = entity.quarantineCode
        if (_tmpQuarantineCode == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpQuarantineCode)
        }
      }
    }
    , object : EntityDeleteOrUpdateAdapter<InterviewEntity>() {
      protected override fun createQuery(): String = "UPDATE `interviews` SET `id` = ?,`checkInId` = ?,`definitionVersion` = ?,`dataRevision` = ?,`revision` = ?,`state` = ?,`startedClockJson` = ?,`startedAtMillis` = ?,`endedClockJson` = ?,`locationJson` = ?,`answersJson` = ?,`answeredAtJson` = ?,`abandonCode` = ?,`abandonText` = ?,`page` = ?,`uploadedRevision` = ?,`quarantinedRevision` = ?,`quarantineCode` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: InterviewEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.checkInId)
        statement.bindLong(3, entity.definitionVersion.toLong())
        statement.bindLong(4, entity.dataRevision.toLong())
        statement.bindLong(5, entity.revision.toLong())
        statement.bindText(6, entity.state)
        statement.bindText(7, entity.startedClockJson)
        statement.bindLong(8, entity.startedAtMillis)
        val _tmpEndedClockJson: String? = entity.endedClockJson
        if (_tmpEndedClockJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEndedClockJson)
        }
        val _tmpLocationJson: String? = entity.locationJson
        if (_tmpLocationJson == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLocationJson)
        }
        statement.bindText(11, entity.answersJson)
        statement.bindText(12, entity.answeredAtJson)
        val _tmpAbandonCode: Int? = entity.abandonCode
        if (_tmpAbandonCode == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpAbandonCode.toLong())
        }
        val _tmpAbandonText: String? = entity.abandonText
        if (_tmpAbandonText == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpAbandonText)
        }
        statement.bindLong(15, entity.page.toLong())
        statement.bindLong(16, entity.uploadedRevision.toLong())
        val _tmpQuarantinedRevision: Int? = entity.quarantinedRevision
        if (_tmpQuarantinedRevision == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpQuarantinedRevision.toLong())
        }
        val _tmpQuarantineCode: String? = entity.quarantineCode
        if (_tmpQuarantineCode == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpQuarantineCode)
        }
        statement.bindText(19, entity.id)
      }
    }
    )
  }

  public override suspend fun save(interview: InterviewEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfInterviewEntity.upsert(_connection, interview)
  }

  public override suspend fun inProgress(checkInId: String): InterviewEntity? {
    val _sql: String = "SELECT * FROM interviews WHERE checkInId = ? AND state = 'in_progress' ORDER BY startedAtMillis DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, checkInId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCheckInId: Int = getColumnIndexOrThrow(_stmt, "checkInId")
        val _columnIndexOfDefinitionVersion: Int = getColumnIndexOrThrow(_stmt, "definitionVersion")
        val _columnIndexOfDataRevision: Int = getColumnIndexOrThrow(_stmt, "dataRevision")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfStartedClockJson: Int = getColumnIndexOrThrow(_stmt, "startedClockJson")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfEndedClockJson: Int = getColumnIndexOrThrow(_stmt, "endedClockJson")
        val _columnIndexOfLocationJson: Int = getColumnIndexOrThrow(_stmt, "locationJson")
        val _columnIndexOfAnswersJson: Int = getColumnIndexOrThrow(_stmt, "answersJson")
        val _columnIndexOfAnsweredAtJson: Int = getColumnIndexOrThrow(_stmt, "answeredAtJson")
        val _columnIndexOfAbandonCode: Int = getColumnIndexOrThrow(_stmt, "abandonCode")
        val _columnIndexOfAbandonText: Int = getColumnIndexOrThrow(_stmt, "abandonText")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "page")
        val _columnIndexOfUploadedRevision: Int = getColumnIndexOrThrow(_stmt, "uploadedRevision")
        val _columnIndexOfQuarantinedRevision: Int = getColumnIndexOrThrow(_stmt, "quarantinedRevision")
        val _columnIndexOfQuarantineCode: Int = getColumnIndexOrThrow(_stmt, "quarantineCode")
        val _result: InterviewEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCheckInId: String
          _tmpCheckInId = _stmt.getText(_columnIndexOfCheckInId)
          val _tmpDefinitionVersion: Int
          _tmpDefinitionVersion = _stmt.getLong(_columnIndexOfDefinitionVersion).toInt()
          val _tmpDataRevision: Int
          _tmpDataRevision = _stmt.getLong(_columnIndexOfDataRevision).toInt()
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpStartedClockJson: String
          _tmpStartedClockJson = _stmt.getText(_columnIndexOfStartedClockJson)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpEndedClockJson: String?
          if (_stmt.isNull(_columnIndexOfEndedClockJson)) {
            _tmpEndedClockJson = null
          } else {
            _tmpEndedClockJson = _stmt.getText(_columnIndexOfEndedClockJson)
          }
          val _tmpLocationJson: String?
          if (_stmt.isNull(_columnIndexOfLocationJson)) {
            _tmpLocationJson = null
          } else {
            _tmpLocationJson = _stmt.getText(_columnIndexOfLocationJson)
          }
          val _tmpAnswersJson: String
          _tmpAnswersJson = _stmt.getText(_columnIndexOfAnswersJson)
          val _tmpAnsweredAtJson: String
          _tmpAnsweredAtJson = _stmt.getText(_columnIndexOfAnsweredAtJson)
          val _tmpAbandonCode: Int?
          if (_stmt.isNull(_columnIndexOfAbandonCode)) {
            _tmpAbandonCode = null
          } else {
            _tmpAbandonCode = _stmt.getLong(_columnIndexOfAbandonCode).toInt()
          }
          val _tmpAbandonText: String?
          if (_stmt.isNull(_columnIndexOfAbandonText)) {
            _tmpAbandonText = null
          } else {
            _tmpAbandonText = _stmt.getText(_columnIndexOfAbandonText)
          }
          val _tmpPage: Int
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpUploadedRevision: Int
          _tmpUploadedRevision = _stmt.getLong(_columnIndexOfUploadedRevision).toInt()
          val _tmpQuarantinedRevision: Int?
          if (_stmt.isNull(_columnIndexOfQuarantinedRevision)) {
            _tmpQuarantinedRevision = null
          } else {
            _tmpQuarantinedRevision = _stmt.getLong(_columnIndexOfQuarantinedRevision).toInt()
          }
          val _tmpQuarantineCode: String?
          if (_stmt.isNull(_columnIndexOfQuarantineCode)) {
            _tmpQuarantineCode = null
          } else {
            _tmpQuarantineCode = _stmt.getText(_columnIndexOfQuarantineCode)
          }
          _result = InterviewEntity(_tmpId,_tmpCheckInId,_tmpDefinitionVersion,_tmpDataRevision,_tmpRevision,_tmpState,_tmpStartedClockJson,_tmpStartedAtMillis,_tmpEndedClockJson,_tmpLocationJson,_tmpAnswersJson,_tmpAnsweredAtJson,_tmpAbandonCode,_tmpAbandonText,_tmpPage,_tmpUploadedRevision,_tmpQuarantinedRevision,_tmpQuarantineCode)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: String): InterviewEntity? {
    val _sql: String = "SELECT * FROM interviews WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCheckInId: Int = getColumnIndexOrThrow(_stmt, "checkInId")
        val _columnIndexOfDefinitionVersion: Int = getColumnIndexOrThrow(_stmt, "definitionVersion")
        val _columnIndexOfDataRevision: Int = getColumnIndexOrThrow(_stmt, "dataRevision")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfStartedClockJson: Int = getColumnIndexOrThrow(_stmt, "startedClockJson")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfEndedClockJson: Int = getColumnIndexOrThrow(_stmt, "endedClockJson")
        val _columnIndexOfLocationJson: Int = getColumnIndexOrThrow(_stmt, "locationJson")
        val _columnIndexOfAnswersJson: Int = getColumnIndexOrThrow(_stmt, "answersJson")
        val _columnIndexOfAnsweredAtJson: Int = getColumnIndexOrThrow(_stmt, "answeredAtJson")
        val _columnIndexOfAbandonCode: Int = getColumnIndexOrThrow(_stmt, "abandonCode")
        val _columnIndexOfAbandonText: Int = getColumnIndexOrThrow(_stmt, "abandonText")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "page")
        val _columnIndexOfUploadedRevision: Int = getColumnIndexOrThrow(_stmt, "uploadedRevision")
        val _columnIndexOfQuarantinedRevision: Int = getColumnIndexOrThrow(_stmt, "quarantinedRevision")
        val _columnIndexOfQuarantineCode: Int = getColumnIndexOrThrow(_stmt, "quarantineCode")
        val _result: InterviewEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCheckInId: String
          _tmpCheckInId = _stmt.getText(_columnIndexOfCheckInId)
          val _tmpDefinitionVersion: Int
          _tmpDefinitionVersion = _stmt.getLong(_columnIndexOfDefinitionVersion).toInt()
          val _tmpDataRevision: Int
          _tmpDataRevision = _stmt.getLong(_columnIndexOfDataRevision).toInt()
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpStartedClockJson: String
          _tmpStartedClockJson = _stmt.getText(_columnIndexOfStartedClockJson)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpEndedClockJson: String?
          if (_stmt.isNull(_columnIndexOfEndedClockJson)) {
            _tmpEndedClockJson = null
          } else {
            _tmpEndedClockJson = _stmt.getText(_columnIndexOfEndedClockJson)
          }
          val _tmpLocationJson: String?
          if (_stmt.isNull(_columnIndexOfLocationJson)) {
            _tmpLocationJson = null
          } else {
            _tmpLocationJson = _stmt.getText(_columnIndexOfLocationJson)
          }
          val _tmpAnswersJson: String
          _tmpAnswersJson = _stmt.getText(_columnIndexOfAnswersJson)
          val _tmpAnsweredAtJson: String
          _tmpAnsweredAtJson = _stmt.getText(_columnIndexOfAnsweredAtJson)
          val _tmpAbandonCode: Int?
          if (_stmt.isNull(_columnIndexOfAbandonCode)) {
            _tmpAbandonCode = null
          } else {
            _tmpAbandonCode = _stmt.getLong(_columnIndexOfAbandonCode).toInt()
          }
          val _tmpAbandonText: String?
          if (_stmt.isNull(_columnIndexOfAbandonText)) {
            _tmpAbandonText = null
          } else {
            _tmpAbandonText = _stmt.getText(_columnIndexOfAbandonText)
          }
          val _tmpPage: Int
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpUploadedRevision: Int
          _tmpUploadedRevision = _stmt.getLong(_columnIndexOfUploadedRevision).toInt()
          val _tmpQuarantinedRevision: Int?
          if (_stmt.isNull(_columnIndexOfQuarantinedRevision)) {
            _tmpQuarantinedRevision = null
          } else {
            _tmpQuarantinedRevision = _stmt.getLong(_columnIndexOfQuarantinedRevision).toInt()
          }
          val _tmpQuarantineCode: String?
          if (_stmt.isNull(_columnIndexOfQuarantineCode)) {
            _tmpQuarantineCode = null
          } else {
            _tmpQuarantineCode = _stmt.getText(_columnIndexOfQuarantineCode)
          }
          _result = InterviewEntity(_tmpId,_tmpCheckInId,_tmpDefinitionVersion,_tmpDataRevision,_tmpRevision,_tmpState,_tmpStartedClockJson,_tmpStartedAtMillis,_tmpEndedClockJson,_tmpLocationJson,_tmpAnswersJson,_tmpAnsweredAtJson,_tmpAbandonCode,_tmpAbandonText,_tmpPage,_tmpUploadedRevision,_tmpQuarantinedRevision,_tmpQuarantineCode)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun completedIn(checkInId: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM interviews WHERE checkInId = ? AND state = 'completed'"
    return createFlow(__db, false, arrayOf("interviews")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, checkInId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun inProgressCount(checkInId: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM interviews WHERE checkInId = ? AND state = 'in_progress'"
    return createFlow(__db, false, arrayOf("interviews")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, checkInId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun completedInStudy(study: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM interviews i JOIN check_ins c ON c.id = i.checkInId WHERE c.study = ? AND i.state = 'completed'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, study)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
