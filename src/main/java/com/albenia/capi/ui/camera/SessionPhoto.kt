package com.albenia.capi.ui.camera

import com.albenia.capi.time.ClockReading

/**
 * One captured frame as a round sees it.
 */
data class SessionPhoto(
    val id: String,
    val filePath: String,
    val cameraFacing: CameraFacing,
    val captureMillis: Long,
    val category: String? = null,
    val clock: ClockReading? = null,
)
