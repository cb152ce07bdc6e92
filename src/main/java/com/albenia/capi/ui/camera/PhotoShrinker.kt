package com.albenia.capi.ui.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.io.copyTo
import kotlin.io.use

/**
 * Shrinks a photo in place so an upload stays under a size cap.
 *
 * Re-encoding the JPEG at a higher sample size (each step halves both sides) brings it under the cap.
 *
 * The EXIF orientation is carried over because the re-encoded bitmap has no rotation tag: without it a
 * portrait photo, which the camera stores as landscape pixels plus an orientation, comes out sideways.
 */
object PhotoShrinker {
    private const val JPEG_QUALITY = 85

    /** The largest sample size tried before giving up. */
    private const val MAX_SAMPLE = 16

    /**
     * Shrink [file] in place until it fits [maxBytes].
     *
     * Returns true when it already fit or can now be uploaded, false when it could not be brought under the cap.
     */
    fun fit(file: File, maxBytes: Long = MAX_PHOTO_BYTES): Boolean {
        // A file already under the cap is never re-encoded.
        if (file.length() <= maxBytes) return true

        // Read before the original is overwritten. If it fails, the result simply carries no
        // orientation.
        val orientation = runCatching {
            ExifInterface(file.path).getAttribute(ExifInterface.TAG_ORIENTATION)
        }.getOrNull()

        val shrunk = File("${file.path}.shrink")
        return try {
            // Starts at 2 since 1 would re-encode at full size. It tries 2, 4, 8 and 16, each a
            // quarter of the previous pixel count.
            var sample = 2
            while (sample <= MAX_SAMPLE) {
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                // A photo that cannot be decoded ends the attempts with false.
                val bitmap = BitmapFactory.decodeFile(file.path, options) ?: break
                try {
                    shrunk.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
                } finally {
                    bitmap.recycle()
                }

                if (shrunk.length() <= maxBytes) {
                    if (orientation != null) ExifInterface(shrunk.path)
                        .apply {
                            setAttribute(ExifInterface.TAG_ORIENTATION, orientation)
                            saveAttributes()
                        }
                    // If rename fails, copying still replaces the original.
                    if (!shrunk.renameTo(file)) shrunk.copyTo(file, overwrite = true)
                    return true
                }
                sample *= 2
            }
            false
        } catch (e: Exception) {
            Log.e("PhotoShrinker", "Could not shrink ${file.name}", e)
            false
        } finally {
            // Runs on every path, so no temporary file is left behind.
            shrunk.delete()
        }
    }
}
