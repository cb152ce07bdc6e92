/*
 * Saves and loads study package rows in the `study_packages` table through Room. `save` hands the
 * entity to an upsert adapter, which tries the INSERT first and, if the key already exists, falls
 * back to the UPDATE. `get` looks up a single row by the full key (study, version, dataRevision)
 * and rebuilds the entity column by column. Each operation runs through `performSuspending` on the
 * injected database: `save` in a writable transaction, `get` as a read-only call.
 */
package com.albenia.capi.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class StudyPackageDao_Impl(
  __db: RoomDatabase,
) : StudyPackageDao {
  private val __db: RoomDatabase

  /**
   * Holds both the insert and update statements for upserts; it is built once in `init` and reused
   * by every `save`.
   */
  private val __upsertAdapterOfStudyPackageEntity: EntityUpsertAdapter<StudyPackageEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfStudyPackageEntity = EntityUpsertAdapter<StudyPackageEntity>(object : EntityInsertAdapter<StudyPackageEntity>() {
      // Its placeholders follow the entity's constructor order, so `bind` below must use the same
      // positions.
      protected override fun createQuery(): String =
          "INSERT INTO `study_packages` (`study`,`version`,`dataRevision`,`title`,`isDraft`,`definitionJson`,`fieldworkJson`,`fetchedAtMillis`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StudyPackageEntity) {
        statement.bindText(1, entity.study)
        statement.bindLong(2, entity.version.toLong())
        statement.bindLong(3, entity.dataRevision.toLong())
        statement.bindText(4, entity.title)
        // Booleans are stored as integers: isDraft true binds 1 and false binds 0.
        val _tmp: Int = if (entity.isDraft) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.definitionJson)
        statement.bindText(7, entity.fieldworkJson)
        statement.bindLong(8, entity.fetchedAtMillis)
      }
    }, object : EntityDeleteOrUpdateAdapter<StudyPackageEntity>() {
      // All eight columns are set, including the key columns, and the WHERE clause matches on the
      // same key.
      protected override fun createQuery(): String =
          "UPDATE `study_packages` SET `study` = ?,`version` = ?,`dataRevision` = ?,`title` = ?,`isDraft` = ?,`definitionJson` = ?,`fieldworkJson` = ?,`fetchedAtMillis` = ? WHERE `study` = ? AND `version` = ? AND `dataRevision` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StudyPackageEntity) {
        statement.bindText(1, entity.study)
        statement.bindLong(2, entity.version.toLong())
        statement.bindLong(3, entity.dataRevision.toLong())
        statement.bindText(4, entity.title)
        val _tmp: Int = if (entity.isDraft) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.definitionJson)
        statement.bindText(7, entity.fieldworkJson)
        statement.bindLong(8, entity.fetchedAtMillis)
        // Positions 9 to 11 bind the entity's own key, so the update targets the row whose insert
        // clashed and rewrites its key with unchanged values.
        statement.bindText(9, entity.study)
        statement.bindLong(10, entity.version.toLong())
        statement.bindLong(11, entity.dataRevision.toLong())
      }
    })
  }

  /**
   * The flags ask for a writable connection inside a transaction, so the insert-then-update pair
   * runs as one unit.
   */
  public override suspend fun save(pkg: StudyPackageEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfStudyPackageEntity.upsert(_connection, pkg)
  }

  public override suspend fun get(
    study: String,
    version: Int,
    dataRevision: Int,
  ): StudyPackageEntity? {
    val _sql: String =
        "SELECT * FROM study_packages WHERE study = ? AND version = ? AND dataRevision = ?"
    // The flags ask for a read-only connection with no transaction, which is enough for a single
    // SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, study)
        _argIndex = 2
        _stmt.bindLong(_argIndex, version.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, dataRevision.toLong())
        // Columns are found by name because the query uses SELECT *; a missing column throws here
        // instead of returning misread data.
        val _columnIndexOfStudy: Int = getColumnIndexOrThrow(_stmt, "study")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfDataRevision: Int = getColumnIndexOrThrow(_stmt, "dataRevision")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfIsDraft: Int = getColumnIndexOrThrow(_stmt, "isDraft")
        val _columnIndexOfDefinitionJson: Int = getColumnIndexOrThrow(_stmt, "definitionJson")
        val _columnIndexOfFieldworkJson: Int = getColumnIndexOrThrow(_stmt, "fieldworkJson")
        val _columnIndexOfFetchedAtMillis: Int = getColumnIndexOrThrow(_stmt, "fetchedAtMillis")
        val _result: StudyPackageEntity?
        if (_stmt.step()) {
          val _tmpStudy: String
          _tmpStudy = _stmt.getText(_columnIndexOfStudy)
          val _tmpVersion: Int
          // The column is read as a Long and narrowed to Int; values written from an Int field
          // come back unchanged.
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpDataRevision: Int
          _tmpDataRevision = _stmt.getLong(_columnIndexOfDataRevision).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpIsDraft: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDraft).toInt()
          // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
          _tmpIsDraft = _tmp != 0
          val _tmpDefinitionJson: String
          _tmpDefinitionJson = _stmt.getText(_columnIndexOfDefinitionJson)
          val _tmpFieldworkJson: String
          _tmpFieldworkJson = _stmt.getText(_columnIndexOfFieldworkJson)
          val _tmpFetchedAtMillis: Long
          _tmpFetchedAtMillis = _stmt.getLong(_columnIndexOfFetchedAtMillis)
          _result =
              StudyPackageEntity(_tmpStudy,_tmpVersion,_tmpDataRevision,_tmpTitle,_tmpIsDraft,_tmpDefinitionJson,_tmpFieldworkJson,_tmpFetchedAtMillis)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in `finally` releases the statement even if binding or reading throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every field maps straight to a text or integer column, so no
     * type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
