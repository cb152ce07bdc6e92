package com.albenia.capi.ui

import com.albenia.capi.ui.camera.SessionPhoto

import java.io.File

/**
 * Deletes every file in a discarded [SessionPhoto] list, ignoring errors.
 */
internal fun discardSessionFiles(photos: List<SessionPhoto>) {
    // Each delete is wrapped separately, so one failure never stops the rest.
    photos.forEach { runCatching { File(it.filePath).delete() } }
}
