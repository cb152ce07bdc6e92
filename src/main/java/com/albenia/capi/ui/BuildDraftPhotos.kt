package com.albenia.capi.ui

import com.albenia.capi.crypto.PhotoSignature
import com.albenia.capi.ui.camera.CameraSessionState
import com.albenia.capi.ui.checkin.CheckInDraft
import com.albenia.capi.ui.checkin.DraftPhoto

import java.io.File

/** Signs each selected session photo into a [DraftPhoto]. */
internal fun AppViewModel.buildDraftPhotos(
    session: CameraSessionState,
    draft: CheckInDraft,
): List<DraftPhoto> {
    // The key is ensured once before the loop, so every photo records the same security level.
    val securityLevel = signer.ensureKey().securityLevel
    // A failed verification throws, so one bad photo aborts the whole list.
    return session.selectedPhotos.map { photo ->
        val signed = PhotoSignature.sign(File(photo.filePath), photo.captureMillis, signer)
        // Verify the fresh signature locally before using it.
        check(signer.verifyLocally(signed.signedPayload, signed.signature)) {
            "signature does not verify"
        }
        // categoryOf must return non-null for every selected photo, or this throws.
        DraftPhoto(
            photo.id,
            photo.filePath,
            session.categoryOf(photo, draft.photoRules)!!,
            // Prefer the photo's own clock reading; fall back to a fresh read.
            photo.clock ?: clock.read(),
            signed,
            securityLevel,
        )
    }
}
