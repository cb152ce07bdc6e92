/*
 * Builds the screen where the user picks which of a camera session's working photos to keep and
 * assigns each chosen photo a category, with confirmation allowed only when the session reports no
 * selection problem. PhotoSelectionScreen reads every value from CameraSessionState and reports
 * each change through callbacks keyed by photo id, keeping only the id of the photo being
 * previewed as its own state. The cards and the preview dialog send toggles and deletions through
 * the same callbacks. While the session is busy, the back actions, confirm button, cards, chips
 * and return button stop acting.
 */
package com.albenia.capi.ui.camera

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.albenia.capi.R
import com.albenia.capi.ui.MessageBanner
import com.albenia.capi.ui.ScreenScaffold
import com.albenia.capi.ui.SectionCard
import com.albenia.capi.ui.UiMessage
import com.albenia.capi.ui.camera.ComposableSingletonsPhotoSelectionScreen as Texts

/**
 * The photo-and-category selection screen: selectable rows for the photos, a confirm button at the bottom, and a
 * tap-to-enlarge preview dialog with delete and close.
 */
@Composable
fun PhotoSelectionScreen(
    session: CameraSessionState,
    /** The categories to choose from, in display order. */
    categories: List<PhotoCategoryRule>,
    message: UiMessage?,
    onToggleSelection: (String) -> Unit,
    onSetCategory: (String, String) -> Unit,
    onDeletePhoto: (String) -> Unit,
    onBackToCamera: () -> Unit,
    onConfirm: () -> Unit,
    onDismissMessage: () -> Unit,
) {
    // Null means no dialog is open. rememberSaveable keeps the id across configuration changes, so
    // an open preview reopens after rotation.
    var previewPhotoId by rememberSaveable { mutableStateOf<String?>(null) }
    // Looked up again on every recomposition. If the photo leaves workingPhotos, for example after
    // deletion, previewPhoto becomes null and the dialog disappears even though the id is still
    // stored.
    val previewPhoto = session.workingPhotos.firstOrNull { it.id == previewPhotoId }
    // A null result means the selection is acceptable. It drives both the error text and the
    // confirm button's enabled state below.
    val problem = session.selectionProblem(categories)
    // If two rules share a code, associate keeps the label of the later rule.
    val labelsByCode = categories.associate { it.code to it.label }
    // While busy the system back is intercepted and ignored, as the toolbar back below ignores
    // taps, so neither leaves mid-operation.
    BackHandler { if (!session.isBusy) onBackToCamera() }

    // The toolbar back follows the same busy rule as the BackHandler above. The bottom bar holds
    // the optional problem text and the confirm button.
    ScreenScaffold(
        title = stringResource(R.string.selection_title),
        onBack = { if (!session.isBusy) onBackToCamera() },
        bottomBar = {
            if (problem != null) {
                // This tells the user why confirm is disabled. Without it, a greyed button would
                // have no stated cause.
                Text(
                    text = problem.text(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Button(
                onClick = onConfirm,
                enabled = problem == null && !session.isBusy,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) {
                // While busy, the button is disabled and its label switches to the busy wording,
                // so the user sees that work is under way.
                Text(stringResource(if (session.isBusy) R.string.selection_busy else R.string.selection_confirm))
            }
        },
    ) {
        MessageBanner(message = message, onDismiss = onDismissMessage)

        SectionCard {
            // Exactly one category selects the singular intro. Zero or several categories use the
            // general one.
            Text(
                text = stringResource(if (categories.size == 1) R.string.selection_intro_single else R.string.selection_intro),
                style = MaterialTheme.typography.bodyMedium,
            )
            // One bullet per rule in list order. For example, a rule labelled Front with min 1 and
            // max 1 reads "• Front: " followed by the exactly-1 wording.
            categories.forEach { rule ->
                Text("• ${rule.label}: ${rule.limitText()}", style = MaterialTheme.typography.bodyMedium)
            }
        }

        // Cards follow workingPhotos order. categoryOf may return null, and a code missing from
        // the categories also yields a null label, which shows as the no-category text.
        session.workingPhotos.forEach { photo ->
            val categoryCode = session.categoryOf(photo, categories)
            // Each card's callbacks close over photo.id, so the card itself never handles ids.
            // onOpen only sets local state to open the preview.
            SelectablePhotoCard(
                photo = photo,
                categoryLabel = categoryCode?.let { labelsByCode[it] },
                categories = categories,
                selected = session.isSelected(photo.id),
                enabled = !session.isBusy,
                onToggle = { onToggleSelection(photo.id) },
                onOpen = { previewPhotoId = photo.id },
                onSetCategory = { onSetCategory(photo.id, it) },
                onDelete = { onDeletePhoto(photo.id) },
            )
        }

        // Unlike the toolbar back, which ignores taps while busy, this button is disabled
        // outright.
        OutlinedButton(
            onClick = onBackToCamera,
            enabled = !session.isBusy,
            modifier = Modifier.fillMaxWidth(),
            content = Texts.backToCameraLabel,
        )
    }

    // Deleting from the dialog also clears previewPhotoId, so a stale id is not kept after the
    // photo is gone.
    previewPhoto?.let { photo ->
        PhotoPreviewDialog(
            photo = photo,
            selected = session.isSelected(photo.id),
            onDismiss = { previewPhotoId = null },
            onToggleSelection = { onToggleSelection(photo.id) },
            onDelete = {
                onDeletePhoto(photo.id)
                previewPhotoId = null
            },
        )
    }
}

/** Human wording of a category's photo-count allowance. */
@Composable
private fun PhotoCategoryRule.limitText(): String = when {
    // A null max means there is no upper bound. For example, min 2 gives the at-least-2 wording.
    max == null -> stringResource(R.string.selection_limit_at_least, min)
    // min 3 with max 3 gives exactly 3. Any other pair, such as min 1 and max 4, uses the between
    // wording with both numbers.
    min == max -> stringResource(R.string.selection_limit_exactly, min)
    else -> stringResource(R.string.selection_limit_between, min, max)
}

/**
 * The when has no else branch, so each new SelectionProblem variant needs its own wording here.
 * MissingCategory passes count twice: once to choose the plural form and once as the number shown.
 */
@Composable
private fun SelectionProblem.text(): String = when (this) {
    SelectionProblem.NothingSelected ->
        stringResource(R.string.selection_problem_none)
    is SelectionProblem.MissingCategory ->
        pluralStringResource(R.plurals.selection_problem_category, count, count)
    is SelectionProblem.TooFew ->
        stringResource(R.string.selection_problem_too_few, rule.label, rule.min)
    is SelectionProblem.TooMany ->
        stringResource(R.string.selection_problem_too_many, rule.label, rule.max ?: 0)
}

/**
 * One photo row made of a thumbnail that opens the preview, capture details, the current category,
 * the selection mark, category chips when selected, and a delete button.
 */
@Composable
private fun SelectablePhotoCard(
    photo: SessionPhoto,
    categoryLabel: String?,
    categories: List<PhotoCategoryRule>,
    selected: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onSetCategory: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // A selected card rises from 2dp to 6dp elevation and gains a 2dp primary-colour border.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        tonalElevation = if (selected) 6.dp else 2.dp,
        border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the photo opens a larger preview; the mark beside it toggles selection.
                Box(
                    modifier = Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black.copy(alpha = 0.08f))
                        .clickable(enabled = enabled) { onOpen() },
                    contentAlignment = Alignment.Center,
                ) {
                    // While the thumbnail is null, whether still loading or unavailable, an
                    // ellipsis stands in its place.
                    val bitmap = rememberThumbnail(photo.filePath)
                    if (bitmap != null) {
                        Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Text("…", style = MaterialTheme.typography.bodySmall)
                    }
                }

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Shows the camera facing and the capture time on one line.
                    Text(
                        text = "${photo.cameraFacing.label()} • ${photo.captureMillis.asTimeLabel()}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The error colour appears only when a selected photo lacks a category.
                    // Unselected photos without one stay neutral.
                    Text(
                        text = categoryLabel ?: stringResource(R.string.selection_no_category),
                        color = if (categoryLabel == null && selected) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                SelectionMark(selected = selected, enabled = enabled, onToggle = onToggle)
            }

            // Category chips are shown only for selected photos and only when there is more than one category.
            if (selected && categories.size > 1) {
                // FlowRow wraps chips onto new lines when the labels do not fit in one row.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A chip's highlight compares photo.category with rule.code directly, rather
                    // than the code from categoryOf used for the label above.
                    categories.forEach { rule ->
                        FilterChip(
                            selected = photo.category == rule.code,
                            onClick = { onSetCategory(rule.code) },
                            label = { Text(rule.label) },
                            enabled = enabled,
                        )
                    }
                }
            }

            // Deletion goes straight to the callback, with no confirmation step on the card.
            TextButton(onClick = onDelete, enabled = enabled, content = Texts.cardDeleteLabel)
        }
    }
}

/**
 * A 36dp round toggle that is filled with the primary colour and shows a check when selected, and
 * is plain and empty otherwise.
 */
@Composable
private fun SelectionMark(
    selected: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .size(36.dp)
            .clickable(enabled = enabled) { onToggle() },
        shape = CircleShape,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(if (selected) "✓" else "", style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * An enlarged view of one photo with select or unselect, delete and close. Its buttons take no
 * enabled flag, so they do not follow isBusy.
 */
@Composable
private fun PhotoPreviewDialog(
    photo: SessionPhoto,
    selected: Boolean,
    onDismiss: () -> Unit,
    onToggleSelection: () -> Unit,
    onDelete: () -> Unit,
) {
    // A back press or tap outside the dialog calls onDismiss, which clears the preview id in the
    // caller.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp)) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // If the full image cannot be read, a shorter 240dp box shows the unreadable
                // message instead of the 360dp image.
                val bitmap = rememberFullImage(photo.filePath)
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(360.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(240.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(stringResource(R.string.selection_photo_unreadable))
                    }
                }

                // Toggling keeps the dialog open. The label flips because the caller passes
                // selected from the session again on the next recomposition.
                Button(onClick = onToggleSelection, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(if (selected) R.string.selection_unselect else R.string.selection_select))
                }
                // The caller's handler deletes the photo and also closes the dialog.
                OutlinedButton(onClick = onDelete, modifier = Modifier.fillMaxWidth(), content = Texts.previewDeleteLabel)
                // Close sits at the end edge of the column, below the two full-width buttons.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End), content = Texts.previewCloseLabel)
            }
        }
    }
}
