package com.albenia.capi.ui.checkin

import com.albenia.capi.crypto.SignedPhoto
import com.albenia.capi.time.ClockReading

/** A photo added to this draft. */
data class DraftPhoto(
    val id: String,
    val filePath: String,
    val category: String,
    val clock: ClockReading,
    val signed: SignedPhoto,
    /** Key level recorded for this capture. */
    val keyLevel: String,
)
