/*
 * Holds the two study JSON documents and passes them unchanged to the study loader.
 */
package com.albenia.capi.ui

import com.albenia.capi.study.StudyLoadResult
import com.albenia.capi.study.StudyLoader

internal class StudyLoadTask(
    private val definitionJson: String,
    private val fieldworkJson: String,
) {
    suspend fun load(): StudyLoadResult =
        StudyLoader.load(definitionJson, fieldworkJson)
}
