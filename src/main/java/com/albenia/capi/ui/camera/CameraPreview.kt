package com.albenia.capi.ui.camera

import android.content.Context
import android.util.Log
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/** JPEG quality used at capture time. */
private const val JPEG_QUALITY = 85

/**
 * The largest photo file size [capturePhoto] keeps, in bytes, inclusive (9 MiB).
 */
const val MAX_PHOTO_BYTES = 9L * 1024 * 1024

/**
 * The capture-resolution ceiling we ask CameraX for. Only the *ceiling* is set — no exact size is
 * forced; the closest lower size is preferred, falling back to a higher one, so a camera whose
 * capabilities cap lower still binds.
 */
private val CAPTURE_BOUND = Size(2592, 1944)

/**
 * The live camera preview plus the controller it hands back for capture.
 *
 * While visible it binds a [Preview] and an [ImageCapture] to the current lifecycle owner and
 * reports the latter through [onImageCaptureReady] as non-null; all use cases are unbound when
 * the effect is disposed. It yields `null` whenever the controller is unavailable (on dispose, or
 * if binding failed) — the caller should treat that as "camera not ready" and disable capture.
 */
@Composable
fun CameraPreview(
    cameraFacing: CameraFacing,
    modifier: Modifier = Modifier,
    onImageCaptureReady: (ImageCapture?) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A new PreviewView is made for each facing, so a switch never reuses the surface of the
    // previous camera.
    val previewView = remember(cameraFacing) { PreviewView(context) }

    // Keying on the facing drops the old AndroidView and its effect. Without it, the factory would
    // run only once and the new PreviewView would never be attached.
    key(cameraFacing) {
        AndroidView(factory = { previewView }, modifier = modifier)

        // When any of these keys changes, the old onDispose runs first. Capture reads null and
        // everything is unbound before the new binding starts.
        DisposableEffect(lifecycleOwner, previewView, cameraFacing) {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            // Both the listener and onDispose run on the main thread; a listener that runs after
            // disposal binds nothing.
            var disposed = false
            cameraProviderFuture.addListener(
                {
                    if (disposed) return@addListener
                    // The listener runs only after the future completes, so get() returns at once
                    // or throws its failure.
                    val cameraProvider = cameraProviderFuture.get()

                    val preview = Preview.Builder()
                        .build()
                        .also { it.setSurfaceProvider(previewView.surfaceProvider) }

                    // Cap the capture quality and size to keep each JPEG small
                    // (the bound is a ceiling; a camera capped lower still binds).
                    val imageCapture = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setResolutionSelector(
                            ResolutionSelector.Builder()
                                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                                .setResolutionStrategy(
                                    ResolutionStrategy(
                                        CAPTURE_BOUND,
                                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                                    )
                                )
                                .build()
                        )
                        .setJpegQuality(JPEG_QUALITY)
                        .build()

                    val selector = when (cameraFacing) {
                        CameraFacing.BACK -> CameraSelector.DEFAULT_BACK_CAMERA
                        CameraFacing.FRONT -> CameraSelector.DEFAULT_FRONT_CAMERA
                    }

                    try {
                        // Unbind any previous use cases before rebinding for the new selector.
                        cameraProvider.unbindAll()
                        cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture)
                        onImageCaptureReady(imageCapture)
                    } catch (e: Exception) {
                        // Null tells the caller the camera is not ready, so capture stays disabled
                        // after a failed bind.
                        onImageCaptureReady(null)
                        Log.e("CameraPreview", "Could not bind the camera: ${e.message}", e)
                    }
                },
                ContextCompat.getMainExecutor(context)
            )

            onDispose {
                disposed = true
                onImageCaptureReady(null)
                // runCatching keeps a failed provider future from throwing out of disposal.
                runCatching { cameraProviderFuture.get().unbindAll() }
            }
        }
    }
}

/**
 * Save a photo to [file], shrinking it under [MAX_PHOTO_BYTES] when needed.
 *
 * CameraX first writes the JPEG to [file]. If it is over the cap, [PhotoShrinker] then fits that
 * file on an IO thread.
 *
 * Returns [CaptureResult.TooLarge] if the frame cannot be fit. A capture that fails outright is a
 * [CaptureResult.Failed] carrying the cause.
 */
suspend fun capturePhoto(
    context: Context,
    imageCapture: ImageCapture,
    file: File
): CaptureResult {
    val captured = takePicture(context, imageCapture, file)
    // A Failed result is passed through unchanged. Only a saved file goes on to the size check.
    if (captured != CaptureResult.Saved) return captured

    // The cap is inclusive. A file of exactly 9,437,184 bytes (9 × 1024 × 1024) is kept as it is.
    if (file.length() <= MAX_PHOTO_BYTES) return CaptureResult.Saved

    // Shrinking rereads and rewrites the file, so it runs off the main thread.
    val fitted = withContext(Dispatchers.IO) { PhotoShrinker.fit(file) }
    if (fitted) return CaptureResult.Saved

    // The frame could not be fit under the cap, so discard it rather than keep an oversized
    // photo. Deleting it also avoids leaving junk behind.
    runCatching { file.delete() }
    return CaptureResult.TooLarge
}

/**
 * Grab a single JPEG frame to [file], awaiting the result as a [CaptureResult].
 *
 * The callback runs on the main executor; on cancellation or error the partial [file] is deleted
 * so nothing is left behind.
 */
private suspend fun takePicture(
    context: Context,
    imageCapture: ImageCapture,
    file: File
): CaptureResult {
    // This suspends until CameraX calls back or the caller is cancelled.
    return suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation {
            // A cancelled capture may have left a partial file behind, so it is removed.
            runCatching { file.delete() }
        }

        imageCapture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // After cancellation the continuation is no longer active. The result is then
                    // dropped instead of resuming a caller that stopped waiting.
                    if (continuation.isActive) continuation.resume(CaptureResult.Saved)
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e("CameraPreview", "Could not save the photo: ${exception.message}")
                    // The file is deleted before resuming, so the caller never sees a partial JPEG
                    // next to a Failed result.
                    runCatching { file.delete() }
                    if (continuation.isActive) continuation.resume(CaptureResult.Failed(exception.message))
                }
            }
        )
    }
}
