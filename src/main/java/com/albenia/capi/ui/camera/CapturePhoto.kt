package com.albenia.capi.ui.camera

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Takes one picture with [imageCapture] into [file] as a JPEG and keeps it under the upload size
 * limit ([PhotoShrinker]). A failed or too large capture leaves no file behind.
 */
suspend fun capturePhoto(context: Context, imageCapture: ImageCapture, file: File): CaptureResult {
    val error = suspendCancellableCoroutine<ImageCaptureException?> { continuation ->
        imageCapture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) = continuation.resume(null)

                override fun onError(exception: ImageCaptureException) = continuation.resume(exception)
            },
        )
    }
    val result = when {
        error != null -> CaptureResult.Failed(error.message)
        !withContext(Dispatchers.IO) { PhotoShrinker.fit(file) } -> CaptureResult.TooLarge
        else -> CaptureResult.Saved
    }
    if (result != CaptureResult.Saved) file.delete()
    return result
}
