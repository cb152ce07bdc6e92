package com.albenia.capi.ui.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import android.util.Size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import com.albenia.capi.R
import com.albenia.capi.capture.CaptureGate
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The short label shown for a [CameraFacing]. */
@Composable
fun CameraFacing.label(): String = when (this) {
    CameraFacing.BACK -> stringResource(R.string.camera_facing_back)
    CameraFacing.FRONT -> stringResource(R.string.camera_facing_front)
}

/** A short local time stamp for the thumbnail badge. */
fun Long.asTimeLabel(): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(this))

/** The human directions for whatever prerequisites the gate says are missing. */
@Composable
fun gateInstructions(state: CaptureGate.State): List<String> = buildList {
    // Instructions appear in this order, one per missing condition. None are added when nothing is
    // missing.
    if (CaptureGate.Condition.PERMISSIONS in state.missing) add(stringResource(R.string.gate_grant_permissions))
    if (CaptureGate.Condition.LOCATION_OFF in state.missing) add(stringResource(R.string.gate_turn_on_location))
    if (CaptureGate.Condition.NO_INTERNET in state.missing) add(stringResource(R.string.gate_turn_on_internet))
}

/**
 * A downsampled bitmap of the photo at [path] for a thumbnail, decoded off the main thread. Null while
 * loading or when the file is gone.
 */
@Composable
fun rememberThumbnail(path: String): ImageBitmap? =
    produceState<ImageBitmap?>(initialValue = null, path) {
        // Keyed on path, so a new path restarts the decode and the old result is dropped.
        value = withContext(Dispatchers.IO) {
            val file = File(path)
            if (!file.exists()) {
                null
            } else {
                // A broken or undecodable image shows no thumbnail rather than crashing the screen.
                runCatching { thumbnail(file)?.asImageBitmap() }.getOrNull()
            }
        }
    }.value

/** The photo at [path] at full resolution, decoded off the main thread, for the review view. */
@Composable
fun rememberFullImage(path: String): ImageBitmap? =
    produceState<ImageBitmap?>(initialValue = null, path) {
        value = withContext(Dispatchers.IO) {
            // A file that is gone or fails to decode yields null, the same as while loading.
            BitmapFactory.decodeFile(path)?.asImageBitmap()
        }
    }.value

/** The target thumbnail size in pixels. */
private const val THUMB_PX = 240

private fun thumbnail(file: File): Bitmap? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The platform thumbnailer picks its own downsampling, and no cancellation signal is
        // passed.
        ThumbnailUtils.createImageThumbnail(file, Size(THUMB_PX, THUMB_PX), null)
    } else {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads only the dimensions without allocating pixels. On an unreadable file they stay
        // negative, the loop never runs, and sample stays 1.
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // Doubles the sample while both halved sides stay at or above THUMB_PX, so neither side
        // drops below it. A 4000x3000 photo stops at 8 and decodes to 500x375, because 16 would
        // give 250x187.
        while (bounds.outWidth / (sample * 2) >= THUMB_PX && bounds.outHeight / (sample * 2) >= THUMB_PX) {
            sample *= 2
        }
        BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
