package com.albenia.capi.ui.camera

import androidx.activity.compose.BackHandler
import androidx.camera.core.ImageCapture
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.albenia.capi.R
import com.albenia.capi.capture.CaptureGate
import com.albenia.capi.ui.MessageBanner
import com.albenia.capi.ui.UiMessage
import com.albenia.capi.ui.camera.ComposableSingletonsCaptureScreen as Texts

/**
 * Solid-black full-screen capture screen. The camera preview (or the closed-camera instructions)
 * fills the screen; above it sit a top overlay bar (close, facing label, camera switcher), an
 * optional error banner, and a dark bottom panel (last-photo thumbnail + shutter in one row, then a
 * full-width Proceed button). The device back button is intercepted: with photos held we confirm
 * before leaving.
 */
@Composable
fun CaptureScreen(
    gateState: CaptureGate.State,
    session: CameraSessionState,
    message: UiMessage?,
    onOpenCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    onTakePhoto: (ImageCapture) -> Unit,
    onProceedToSelection: () -> Unit,
    onLeave: () -> Unit,
    onDiscardSession: () -> Unit,
    onDismissMessage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // ImageCapture use case reported by [CameraPreview]; the shutter hands it to onTakePhoto.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    // Leave confirmation dialog, shown when back is pressed while photos are held.
    var leaveDialog by remember { mutableStateOf(false) }
    // Set before the first open attempt and never cleared, so auto-open happens at most once while
    // this screen stays composed; if the user closes the camera later, it is not reopened
    // automatically.
    var autoOpenTried by remember { mutableStateOf(false) }

    // Drop the stale ImageCapture whenever the camera closes.
    LaunchedEffect(session.isCameraOpen) { if (!session.isCameraOpen) imageCapture = null }

    // Auto-open the camera once when the gate is open.
    LaunchedEffect(gateState.isOpen) {
        // The effect restarts only when the gate's open flag changes, so this check reads the
        // session and flag as they were when that change was composed.
        if (!autoOpenTried && !session.isCameraOpen && gateState.isOpen) {
            autoOpenTried = true
            onOpenCamera()
        }
    }

    val onBack: () -> Unit = {
        // With photos held, ask before leaving.
        if (session.workingPhotos.isEmpty()) {
            // With no photos held there is nothing to lose, so the screen leaves without a dialog.
            onLeave()
        } else {
            leaveDialog = true
        }
    }
    BackHandler(onBack = onBack)

    val photo = session.workingPhotos.lastOrNull()
    // Either flag blocks the shutter, switching, opening and Proceed, so no second action starts
    // while one is pending.
    val busy = session.isCapturingPhoto || session.isBusy

    // Black backdrop behind the preview or the closed-camera overlay.
    Box(modifier.fillMaxSize().background(Color.Black)) {
        // The preview is composed only while the camera is open. When it closes, the effect above
        // clears the stale ImageCapture.
        if (session.isCameraOpen) {
            CameraPreview(
                cameraFacing = session.cameraFacing,
                modifier = Modifier.fillMaxSize(),
                onImageCaptureReady = { imageCapture = it },
            )
        } else {
            CameraClosedOverlay(
                instructions = gateInstructions(gateState),
                canOpen = gateState.isOpen && !busy,
                onOpenCamera = onOpenCamera,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // A brief white flash whenever a new photo is added (cheap "photo taken" cue).
        CaptureFlash(photoCount = session.workingPhotos.size)

        // ── Top bar (overlay): close · facing label · camera switcher ──────────────────────────
        Row(
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shares the back-press handler, so the close button gets the same confirmation when
            // photos are held.
            OverlayButton(text = "✕", onClick = onBack)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = session.cameraFacing.label(),
                    style = MaterialTheme.typography.labelLarge,
                    color = Color.White,
                    modifier = Modifier.padding(end = 8.dp),
                )
                // Switching requires an open camera and no pending operation.
                OverlayButton(text = "⇄", onClick = onSwitchCamera, enabled = session.isCameraOpen && !busy)
            }
        }

        // Failure message — non-blocking overlay banner.
        if (message != null && message.isError) {
            // The top bar is 44dp buttons plus 8dp padding above and below, which is 60dp, so the
            // 64dp top offset keeps the banner clear of it.
            Box(modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(start = 16.dp, top = 64.dp, end = 16.dp)) {
                MessageBanner(message = message, onDismiss = onDismissMessage)
            }
        }

        // ── Bottom panel (overlay): last-photo + shutter in one row, then Proceed ─────────────────
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.35f))
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
                    // The 56dp box still reserves space when there is no photo, so the shutter
                    // does not shift after the first capture.
                    if (photo != null) ThumbnailBadge(path = photo.filePath, count = session.workingPhotos.size)
                }
                // Weighted between two fixed 56dp boxes, which keeps the shutter horizontally
                // centred whether or not a thumbnail is shown.
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    ShutterButton(
                        enabled = session.isCameraOpen && imageCapture != null && !busy,
                        capturing = session.isCapturingPhoto,
                        onClick = { imageCapture?.let(onTakePhoto) },
                    )
                }
                // Empty box balancing the thumbnail around the shutter.
                Box(Modifier.size(56.dp))
            }

            // Proceed appears only once at least one photo is held, and its label carries the
            // count.
            if (session.workingPhotos.isNotEmpty()) {
                Button(
                    onClick = onProceedToSelection,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.camera_proceed, session.workingPhotos.size)) }
            }
        }
    }

    if (leaveDialog) {
        AlertDialog(
            onDismissRequest = { leaveDialog = false },
            title = Texts.leaveTitle,
            text = { Text(stringResource(R.string.camera_leave_text, session.workingPhotos.size)) },
            confirmButton = {
                Button(onClick = { leaveDialog = false; onLeave() }, content = Texts.leaveKeepLabel)
            },
            dismissButton = {
                Row {
                    // Cancel only hides the dialog and keeps both the session and the screen.
                    TextButton(onClick = { leaveDialog = false }, content = Texts.leaveCancelLabel)
                    // Order matters here: the dialog is hidden, the held photos are discarded, and
                    // only then does the screen leave.
                    OutlinedButton(
                        onClick = { leaveDialog = false; onDiscardSession(); onLeave() },
                        modifier = Modifier.padding(start = 8.dp),
                        content = Texts.leaveDiscardLabel,
                    )
                }
            },
        )
    }
}

/** Semi-transparent circular overlay button used in the top bar. */
@Composable
private fun OverlayButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Surface(
        shape = CircleShape,
        color = Color.Black.copy(alpha = 0.45f),
        contentColor = Color.White,
        modifier = Modifier.size(44.dp).alpha(if (enabled) 1f else 0.4f).clickable(enabled = enabled, onClick = onClick),
    ) { Box(contentAlignment = Alignment.Center) { Text(text, style = MaterialTheme.typography.titleMedium) } }
}

/** Round shutter button; shrinks the inner dot while capturing. */
@Composable
private fun ShutterButton(enabled: Boolean, capturing: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(72.dp)
            .alpha(if (enabled || capturing) 1f else 0.4f)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.25f))
            .border(width = 3.dp, color = Color.White, shape = CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(if (capturing) 30.dp else 56.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

/** Bottom-left thumbnail of the last held photo with a count badge; **non-interactive**. The image
 *  is loaded via [rememberThumbnail]. */
@Composable
private fun ThumbnailBadge(path: String, count: Int) {
    // The count badge is pinned to the top end of the thumbnail.
    Box(Modifier.size(56.dp), contentAlignment = Alignment.TopStart) {
        // Null until the image is loaded. Until then only the translucent placeholder and border
        // are drawn.
        val bitmap = rememberThumbnail(path)
        Box(
            Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.15f))
                .border(2.dp, Color.White, RoundedCornerShape(10.dp)),
        ) {
            if (bitmap != null) Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier.align(Alignment.TopEnd),
        ) { Text(count.toString(), modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp), style = MaterialTheme.typography.labelSmall) }
    }
}

/** A short full-screen white flash each time a new photo is taken, fading out in ~320ms. */
@Composable
private fun CaptureFlash(photoCount: Int) {
    val flash = remember { Animatable(0f) }
    // Seeded with the count at first composition, so a screen that starts with photos already held
    // does not flash.
    var lastSeen by remember { mutableStateOf(photoCount) }
    LaunchedEffect(photoCount) {
        // Only fire on an increase (a new photo was captured), not on initial composition.
        if (photoCount > lastSeen) {
            // Restarts from 0.85 even if an earlier fade is still running, so quick successive
            // shots each give a visible flash.
            flash.snapTo(0.85f)
            flash.animateTo(0f, tween(320))
        }
        // Runs after the fade finishes. If a new count cancels the effect mid-fade, this is
        // skipped and the next run compares against the older count, which still triggers a flash.
        // Example: 2→3 flashes, while 3→0 after a discard does not.
        lastSeen = photoCount
    }
    // The white layer is composed only while the fade is above zero.
    if (flash.value > 0f) {
        Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = flash.value)))
    }
}

/** Closed-camera state: the gate instructions and a button to open the camera. */
@Composable
private fun CameraClosedOverlay(instructions: List<String>, canOpen: Boolean, onOpenCamera: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, alignment = Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.camera_closed), style = MaterialTheme.typography.headlineSmall, color = Color.White, textAlign = TextAlign.Center)
        instructions.forEach { line ->
            Text(line, style = MaterialTheme.typography.bodyMedium, color = Color.White, textAlign = TextAlign.Center)
        }
        Button(onClick = onOpenCamera, enabled = canOpen, content = Texts.openCameraLabel)
    }
}
