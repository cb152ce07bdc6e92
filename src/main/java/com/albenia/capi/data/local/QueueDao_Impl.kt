package com.albenia.capi.data.local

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
public class QueueDao_Impl(
  private val __db: RoomDatabase,
) : QueueDao {
  override fun pending(): Flow<QueueCounts> {
    val _sql: String = """
        |SELECT
        |        (SELECT COUNT(*) FROM check_ins WHERE endedClockJson IS NOT NULL AND endUploaded = 0 AND endQuarantineCode IS NULL) AS checkInEnds,
        |        (SELECT COUNT(*) FROM interviews WHERE revision > uploadedRevision AND (quarantinedRevision IS NULL OR revision > quarantinedRevision)) AS interviews,
        |        (SELECT COUNT(*) FROM check_in_photos WHERE uploaded = 0 AND quarantineCode IS NULL) AS photos,
        |        (SELECT COUNT(*) FROM integrity_events WHERE uploaded = 0 AND quarantineCode IS NULL) AS events
        """.trimMargin()
    return createFlow(__db, false, arrayOf("check_ins", "interviews", "check_in_photos", "integrity_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) {
          val _result: QueueCounts
          val _tmpCheckInEnds: Int
          _tmpCheckInEnds = _stmt.getLong(0).toInt()
          val _tmpInterviews: Int
          _tmpInterviews = _stmt.getLong(1).toInt()
          val _tmpPhotos: Int
          _tmpPhotos = _stmt.getLong(2).toInt()
          val _tmpEvents: Int
          _tmpEvents = _stmt.getLong(3).toInt()
          _result = QueueCounts(_tmpCheckInEnds,_tmpInterviews,_tmpPhotos,_tmpEvents)
          _result
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.albenia.capi.`data`.local.QueueCounts'.")
        }
      } finally {
        _stmt.close()
      }
    }
  }

  override fun quarantined(): Flow<QueueCounts> {
    val _sql: String = """
        |SELECT
        |        (SELECT COUNT(*) FROM check_ins WHERE endQuarantineCode IS NOT NULL) AS checkInEnds,
        |        (SELECT COUNT(*) FROM interviews WHERE quarantinedRevision IS NOT NULL AND revision = quarantinedRevision) AS interviews,
        |        (SELECT COUNT(*) FROM check_in_photos WHERE quarantineCode IS NOT NULL) AS photos,
        |        (SELECT COUNT(*) FROM integrity_events WHERE quarantineCode IS NOT NULL) AS events
        """.trimMargin()
    return createFlow(__db, false, arrayOf("check_ins", "interviews", "check_in_photos", "integrity_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) {
          val _result: QueueCounts
          val _tmpCheckInEnds: Int
          _tmpCheckInEnds = _stmt.getLong(0).toInt()
          val _tmpInterviews: Int
          _tmpInterviews = _stmt.getLong(1).toInt()
          val _tmpPhotos: Int
          _tmpPhotos = _stmt.getLong(2).toInt()
          val _tmpEvents: Int
          _tmpEvents = _stmt.getLong(3).toInt()
          _result = QueueCounts(_tmpCheckInEnds,_tmpInterviews,_tmpPhotos,_tmpEvents)
          _result
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.albenia.capi.`data`.local.QueueCounts'.")
        }
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun pendingEnds(): List<CheckInEntity> {
    val _sql: String = "SELECT * FROM check_ins WHERE endedClockJson IS NOT NULL AND endUploaded = 0 AND endQuarantineCode IS NULL"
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
        val _result: MutableList<CheckInEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CheckInEntity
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
          _tmpEndUploaded = _stmt.getLong(_columnIndexOfEndUploaded).toInt() != 0
          val _tmpEndQuarantineCode: String?
          if (_stmt.isNull(_columnIndexOfEndQuarantineCode)) {
            _tmpEndQuarantineCode = null
          } else {
            _tmpEndQuarantineCode = _stmt.getText(_columnIndexOfEndQuarantineCode)
          }
          _item = CheckInEntity(_tmpId,_tmpStudy,_tmpDefinitionVersion,_tmpDataRevision,_tmpTitle,_tmpSummary,_tmpRequestJson,_tmpConfirmedAtMillis,_tmpEndedClockJson,_tmpEndReason,_tmpEndUploaded,_tmpEndQuarantineCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun pendingInterviews(): List<InterviewEntity> {
    val _sql: String = "SELECT * FROM interviews WHERE revision > uploadedRevision AND (quarantinedRevision IS NULL OR revision > quarantinedRevision) ORDER BY startedAtMillis"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
        val _result: MutableList<InterviewEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InterviewEntity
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
          _item = InterviewEntity(_tmpId,_tmpCheckInId,_tmpDefinitionVersion,_tmpDataRevision,_tmpRevision,_tmpState,_tmpStartedClockJson,_tmpStartedAtMillis,_tmpEndedClockJson,_tmpLocationJson,_tmpAnswersJson,_tmpAnsweredAtJson,_tmpAbandonCode,_tmpAbandonText,_tmpPage,_tmpUploadedRevision,_tmpQuarantinedRevision,_tmpQuarantineCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun pendingPhotos(): List<CheckInPhotoEntity> {
    val _sql: String = "SELECT * FROM check_in_photos WHERE uploaded = 0 AND quarantineCode IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCheckInId: Int = getColumnIndexOrThrow(_stmt, "checkInId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfSignedPayload: Int = getColumnIndexOrThrow(_stmt, "signedPayload")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _columnIndexOfSigningKeyLevel: Int = getColumnIndexOrThrow(_stmt, "signingKeyLevel")
        val _columnIndexOfClockJson: Int = getColumnIndexOrThrow(_stmt, "clockJson")
        val _columnIndexOfUploaded: Int = getColumnIndexOrThrow(_stmt, "uploaded")
        val _columnIndexOfQuarantineCode: Int = getColumnIndexOrThrow(_stmt, "quarantineCode")
        val _result: MutableList<CheckInPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CheckInPhotoEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCheckInId: String
          _tmpCheckInId = _stmt.getText(_columnIndexOfCheckInId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpSignedPayload: String
          _tmpSignedPayload = _stmt.getText(_columnIndexOfSignedPayload)
          val _tmpSignature: String
          _tmpSignature = _stmt.getText(_columnIndexOfSignature)
          val _tmpSigningKeyLevel: String
          _tmpSigningKeyLevel = _stmt.getText(_columnIndexOfSigningKeyLevel)
          val _tmpClockJson: String
          _tmpClockJson = _stmt.getText(_columnIndexOfClockJson)
          val _tmpUploaded: Boolean
          _tmpUploaded = _stmt.getLong(_columnIndexOfUploaded).toInt() != 0
          val _tmpQuarantineCode: String?
          if (_stmt.isNull(_columnIndexOfQuarantineCode)) {
            _tmpQuarantineCode = null
          } else {
            _tmpQuarantineCode = _stmt.getText(_columnIndexOfQuarantineCode)
          }
          _item = CheckInPhotoEntity(_tmpId,_tmpCheckInId,_tmpCategory,_tmpFilePath,_tmpSha256,_tmpSignedPayload,_tmpSignature,_tmpSigningKeyLevel,_tmpClockJson,_tmpUploaded,_tmpQuarantineCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun markEndUploaded(id: String) {
    val _sql: String = "UPDATE check_ins SET endUploaded = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun quarantineEnd(
    id: String,
    code: String,
  ) {
    val _sql: String = "UPDATE check_ins SET endQuarantineCode = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, code)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun markInterviewUploaded(id: String, revision: Int) {
    val _sql: String = "UPDATE interviews SET uploadedRevision = ? WHERE id = ? AND uploadedRevision < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, revision.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindLong(_argIndex, revision.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun quarantineInterview(
    id: String,
    revision: Int,
    code: String,
  ) {
    val _sql: String = "UPDATE interviews SET quarantinedRevision = ?, quarantineCode = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, revision.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, code)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun markPhotoUploaded(id: String) {
    val _sql: String = "UPDATE check_in_photos SET uploaded = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun quarantinePhoto(id: String, code: String) {
    val _sql: String = "UPDATE check_in_photos SET quarantineCode = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, code)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
