package com.albenia.capi.ui

import com.albenia.capi.ui.camera.SessionPhoto

import java.io.File

/**
 * Deletes a captured photo's file, best-effort; errors are ignored.
 */
internal fun deletePhotoFile(photo: SessionPhoto) {
    // A false return from delete() is dropped too, so nothing reports failure.
    runCatching { File(photo.filePath).delete() }
}
