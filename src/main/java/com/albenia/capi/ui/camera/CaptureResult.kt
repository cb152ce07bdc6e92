package com.albenia.capi.ui.camera

/** Outcome of a camera capture. */
sealed interface CaptureResult {
    /**
     * Sealed, so a when over these results needs no else branch.
     */
    data object Saved : CaptureResult
    data object TooLarge : CaptureResult
    /** The capture failed, with an optional [message]. */
    data class Failed(val message: String?) : CaptureResult
}
