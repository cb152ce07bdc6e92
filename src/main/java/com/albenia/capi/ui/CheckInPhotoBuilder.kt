/*
 * Turns a check-in draft's captured photos into stored photo records: each file is relocated into
 * a per-draft directory, and its signing data, key level and serialized clock reading go into an
 * entity marked not yet uploaded.
 */
package com.albenia.capi.ui

import android.app.Application

import com.albenia.capi.data.local.CheckInPhotoEntity
import com.albenia.capi.time.ClockReading
import com.albenia.capi.ui.checkin.CheckInDraft

import java.io.File

internal class CheckInPhotoBuilder(
    private val app: Application,
    private val draft: CheckInDraft,
) {
    // Move every captured photo into the check-in's directory under the
    // app's files directory and describe each one as an entity.
    suspend fun build(): List<CheckInPhotoEntity> {
        val dir = File(app.filesDir, "checkins/${draft.id}").apply { mkdirs() }
        return draft.photos.map { shot ->
            val target = File(dir, "${shot.id}.jpg")
            val source = File(shot.filePath)
            // renameTo reports failure by returning false; then the bytes are copied over any
            // existing target and the original removed.
            if (!source.renameTo(target)) {
                source.copyTo(target, overwrite = true) // cross-volume fallback
                source.delete()
            }
            CheckInPhotoEntity(
                id = shot.id,
                checkInId = draft.id,
                category = shot.category,
                filePath = target.absolutePath,
                sha256 = shot.signed.sha256,
                signedPayload = shot.signed.signedPayload,
                signature = shot.signed.signature,
                signingKeyLevel = shot.keyLevel,
                clockJson = com.albenia.capi.data.remote.apiJson
                    .encodeToString(ClockReading.serializer(), shot.clock),
                uploaded = false,
            )
        }
    }
}
