package com.albenia.capi.study

import com.albenia.capi.study.model.FieldworkData
import com.albenia.capi.study.model.StudyDefinition
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Turns the survey definition and fieldwork data into a checked [Study]. */
object StudyLoader {
  /** The highest format this version reads. Higher is refused by version, never misread field by field. */
  const val SUPPORTED_FORMAT = 2

  /**
   * Keys the model lacks are skipped, so files at or below the supported format may carry extra
   * fields.
   */
  private val json = Json { ignoreUnknownKeys = true }

  fun load(definitionJson: String, fieldworkJson: String): StudyLoadResult {
    val raw = try {
      json.parseToJsonElement(definitionJson)
    } catch (e: SerializationException) {
      return StudyLoadResult.Invalid(listOf("definition: not valid JSON: ${e.message}"))
    }
    // The version gate first: every later step decodes field names a newer format may have changed.
    val format = (raw as? JsonObject)?.get("format") as? JsonPrimitive
    // A missing, non-numeric or non-object format passes the gate, and decoding then judges the
    // file.
    val version = format?.intOrNull
    if (version != null && version > SUPPORTED_FORMAT) return StudyLoadResult.UnsupportedFormat(version)
    val definition = try {
      json.decodeFromJsonElement(StudyDefinition.serializer(), raw)
    } catch (e: SerializationException) {
      return StudyLoadResult.Invalid(listOf("definition: ${e.message}"))
    } catch (e: IllegalArgumentException) {
      return StudyLoadResult.Invalid(listOf("definition: ${e.message}"))
    }
    val data = try {
      json.decodeFromString(FieldworkData.serializer(), fieldworkJson)
    } catch (e: SerializationException) {
      return StudyLoadResult.Invalid(listOf("fieldwork: ${e.message}"))
    } catch (e: IllegalArgumentException) {
      return StudyLoadResult.Invalid(listOf("fieldwork: ${e.message}"))
    }
    // Checking starts only after both files have decoded.
    return Checker(definition, data).run()
  }
}
