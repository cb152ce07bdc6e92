package com.albenia.capi.study

/** Outcome of loading a definition: a checked [Study], the reason the file's format is too new, or
 *  the list of everything found wrong with the definition and fieldwork. */
sealed interface StudyLoadResult {
  data class Loaded(val study: Study) : StudyLoadResult
  /**
   * Set by the loader to the file's format number, which is above SUPPORTED_FORMAT.
   */
  data class UnsupportedFormat(val format: Int) : StudyLoadResult
  data class Invalid(val errors: List<String>) : StudyLoadResult
}
