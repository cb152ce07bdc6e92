/*
 * Holds the study list as exactly one of three states: loading, loaded studies, or a failure
 * message.
 */
package com.albenia.capi.ui.checkin

import com.albenia.capi.data.remote.StudySummary
import com.albenia.capi.ui.UiMessage

sealed interface StudyListState {
    data object Loading : StudyListState

    /**
     * An empty list is still Loaded.
     */
    data class Loaded(val studies: List<StudySummary>) : StudyListState

    data class Failed(val message: UiMessage) : StudyListState
}
