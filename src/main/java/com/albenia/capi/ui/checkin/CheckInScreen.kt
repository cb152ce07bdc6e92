/*
 * Composes three screens: the study list, the check-in form and the running check-in. Each renders
 * only the state it is handed and reports user actions through callbacks, and dialog flags such as
 * leaving, picking, ending and the search query live in rememberSaveable state. On the form, the
 * visible fields, their choices and the blockers are all worked out from the draft on each
 * recomposition. Typed text goes through typedValue before it reaches onValue. Choosing in the
 * pick dialog stores the choice's code as an integer value and closes the dialog.
 */
package com.albenia.capi.ui.checkin

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.albenia.capi.R
import com.albenia.capi.capture.CaptureGate
import com.albenia.capi.capture.LocationResult
import com.albenia.capi.data.local.CheckInEntity
import com.albenia.capi.data.remote.StudySummary
import com.albenia.capi.study.checkin.Choice
import com.albenia.capi.study.expr.Value
import com.albenia.capi.study.model.CheckInField
import com.albenia.capi.study.model.QuestionType
import com.albenia.capi.study.rules.StudyRules
import com.albenia.capi.ui.checkin.ComposableSingletonsCheckInScreen as Texts
import com.albenia.capi.ui.ChoiceRow
import com.albenia.capi.ui.LabeledValue
import com.albenia.capi.ui.MessageBanner
import com.albenia.capi.ui.ScreenScaffold
import com.albenia.capi.ui.SectionCard
import com.albenia.capi.ui.UiMessage
import com.albenia.capi.ui.home.VersionLabel
import com.albenia.capi.ui.interview.RunningContext
import com.albenia.capi.ui.interview.RunningStats
import com.albenia.capi.ui.resolve
import java.text.DateFormat
import java.time.Instant
import java.util.Date

/** The studies this device may check in to; choosing one opens its check-in form. */
@Composable
fun StudyListScreen(
    state: StudyListState,
    message: UiMessage?,
    onChoose: (StudySummary) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onDismissMessage: () -> Unit,
) {
    // The system back does the same as the toolbar arrow.
    BackHandler(onBack = onBack)
    ScreenScaffold(title = stringResource(R.string.studies_title), onBack = onBack) {
        MessageBanner(message, onDismissMessage)
        // Each StudyListState case has its own content: a spinner, an error with retry, or the
        // list.
        when (state) {
            StudyListState.Loading -> Busy(stringResource(R.string.studies_loading))
            is StudyListState.Failed -> {
                // The failure message is resolved to text and shown above a retry button that
                // calls onRetry.
                Text(state.message.resolve(), color = MaterialTheme.colorScheme.error)
                OutlinedButton(onClick = onRetry, content = Texts.retryLabel)
            }
            is StudyListState.Loaded ->
                if (state.studies.isEmpty()) {
                    // An empty loaded list gets its own card, so it is not mistaken for a failure
                    // or for loading.
                    SectionCard(content = Texts.noStudiesText)
                } else {
                    SectionCard(title = stringResource(R.string.studies_choose)) {
                        // The rows appear in the order the list gives.
                        state.studies.forEach { study -> StudyRow(study, onChoose) }
                    }
                }
        }
    }
}

@Composable
private fun StudyRow(study: StudySummary, onChoose: (StudySummary) -> Unit) {
    // The whole row is the tap target, and it hands that study to onChoose.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onChoose(study) }.padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the spare width, so the draft tag stays at the row's end.
        Text(study.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // Only draft studies carry the tag.
        if (study.isDraft) {
            Text(
                stringResource(R.string.studies_draft_tag),
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** A spinner beside a line of text. */
@Composable
private fun Busy(text: String) {
    // Used both for loading studies and for reading the location.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The check-in form: the fields the form shows now, the location, the photos, and what still
 * blocks sending. Submit is enabled only when nothing blocks; leaving asks first. Nothing can be
 * changed or left while the check-in is being sent.
 */
@Composable
internal fun CheckInScreen(
    draft: CheckInDraft,
    gate: CaptureGate.State,
    now: Instant,
    message: UiMessage?,
    onValue: (code: String, value: Value?) -> Unit,
    onText: (key: String, text: String) -> Unit,
    onRefreshLocation: () -> Unit,
    onPhotos: () -> Unit,
    onSubmit: () -> Unit,
    onLeave: () -> Unit,
    onDismissMessage: () -> Unit,
) {
    // Both dialog flags are saveable, so an open dialog survives recreation, such as after a
    // rotation.
    var leaving by rememberSaveable { mutableStateOf(false) }
    // The code of the field whose pick dialog is open.
    var picking by rememberSaveable { mutableStateOf<String?>(null) }
    // While sending, every field, the location refresh, the photos button, submit and leaving are
    // all disabled.
    val editable = !draft.sending
    // Worked out again on every recomposition from the current values and time.
    val fields = draft.form.visible(draft.values, now)
    // Submit needs this list to be empty; the same list is shown in the still-missing card.
    val blockers = draft.blockers(gate, now)
    // While sending, the system back is ignored like the toolbar back, so neither leaves mid-send.
    BackHandler { if (editable) leaving = true }

    // Submit sits in the fixed bottom bar, so it stays reachable however long the form is. Its
    // label switches to the sending text while draft.sending is true.
    ScreenScaffold(
        title = stringResource(R.string.checkin_title),
        onBack = { if (editable) leaving = true },
        bottomBar = {
            Button(
                onClick = onSubmit,
                enabled = editable && blockers.isEmpty(),
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text(stringResource(if (draft.sending) R.string.checkin_sending else R.string.checkin_submit)) }
            Text(
                stringResource(R.string.checkin_needs_server),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        },
    ) {
        // The banner comes first, above the form's fields.
        MessageBanner(message, onDismissMessage)
        SectionCard(title = draft.title) {
            // onPick stores the field's code, which opens PickDialog below for that field.
            fields.forEach { field ->
                FieldEditor(
                    field = field,
                    draft = draft,
                    now = now,
                    enabled = editable,
                    onValue = onValue,
                    onText = onText,
                    onPick = { picking = field.code },
                )
            }
        }
        // The location section is always shown, even while sending.
        LocationSection(draft.location, editable, onRefreshLocation)
        // The photo section appears only when the form has photo rules.
        if (draft.photoRules.isNotEmpty()) PhotosSection(draft, editable, onPhotos)
        // Each blocker is one bulleted line, and strong ones are bold and in the error color.
        if (blockers.isNotEmpty()) {
            SectionCard(title = stringResource(R.string.checkin_still_missing)) {
                blockers.forEach {
                    Text(
                        "• " + it.resolve(),
                        color = if (it.strong) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                        fontWeight = if (it.strong) FontWeight.Bold else null,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }

    // A field that is hidden meanwhile closes its dialog.
    fields.firstOrNull { it.code == picking }?.let { field ->
        PickDialog(
            question = field.label,
            choices = draft.form.choices(field, draft.values, now, draft.here),
            searchable = field.search,
            onChoose = {
                onValue(field.code, Value.Integer(it.code))
                picking = null
            },
            onCancel = { picking = null },
        )
    }
    // Confirming closes the dialog before calling onLeave. Cancelling or tapping outside only
    // closes it.
    if (leaving) {
        AlertDialog(
            onDismissRequest = { leaving = false },
            title = Texts.leaveTitle,
            text = Texts.leaveText,
            confirmButton = {
                Button(onClick = { leaving = false; onLeave() }, content = Texts.leaveConfirmLabel)
            },
            dismissButton = {
                TextButton(onClick = { leaving = false }, content = Texts.leaveCancelLabel)
            },
        )
    }
}

/**
 * One field: choice fields pick through a dialog (several answers: one row each), the others are
 * typed, and keep both the typed text and what it parses to.
 */
@Composable
private fun FieldEditor(
    field: CheckInField,
    draft: CheckInDraft,
    now: Instant,
    enabled: Boolean,
    onValue: (String, Value?) -> Unit,
    onText: (String, String) -> Unit,
    onPick: () -> Unit,
) {
    // Read straight from the answers map, so null means the field is unanswered.
    val value = draft.values.values[field.code]
    Text(field.label, style = MaterialTheme.typography.titleSmall)
    // Any type other than SINGLE, PICK or MULTI gets a single-line text field, with a decimal
    // keyboard for NUMBER. Its text is stored through onText and its parsed value through onValue.
    when (field.type) {
        // SINGLE and PICK share one editor: a button that opens the pick dialog.
        QuestionType.SINGLE, QuestionType.PICK -> {
            // Without a label for the current value, the pick prompt is shown, and picked only
            // changes the text color.
            PickButton(
                label = draft.form.labelOf(field.code, draft.values) ?: stringResource(R.string.checkin_pick),
                picked = value != null,
                searchable = field.search,
                enabled = enabled,
                onClick = onPick,
            )
            // The stored integer is matched against the choices as they are now. If that code is
            // no longer among them, chosen is null and no specify field shows.
            val chosen = (value as? Value.Integer)?.let { v ->
                draft.form.choices(field, draft.values, now, draft.here).firstOrNull { it.code == v.value }
            }
            // The specify text is stored through onText under the variable specifyVariable gives,
            // not as the field's value.
            if (chosen != null && chosen.specify) {
                OutlinedTextField(
                    value = draft.values.texts[draft.form.specifyVariable(field, chosen.code)].orEmpty(),
                    onValueChange = { onText(draft.form.specifyVariable(field, chosen.code), it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    label = { Text(chosen.specifyLabel ?: stringResource(R.string.specify_hint)) },
                    singleLine = true,
                )
            }
        }
        // Items that are not integers are dropped when reading the current selection.
        QuestionType.MULTI -> {
            // The answer is the sorted list of the chosen codes; none chosen stores null.
            val selected = (value as? Value.Items)?.values?.mapNotNull { (it as? Value.Integer)?.value }.orEmpty()
            draft.form.choices(field, draft.values, now, draft.here).forEach { choice ->
                val chosen = choice.code in selected
                // ChoiceRow has no enabled flag, so the tap handler itself checks enabled.
                ChoiceRow(choice.label, chosen, multi = true) {
                    if (enabled) {
                        // For example, with [14] selected, tapping 5 stores [5, 14], and tapping
                        // 14 then stores [5]. Unticking the last choice stores null.
                        val next = if (chosen) selected - choice.code else selected + choice.code
                        onValue(field.code, if (next.isEmpty()) null else Value.Items(next.sorted().map { Value.Integer(it) }))
                    }
                }
            }
        }
        else -> OutlinedTextField(
            value = draft.values.texts[field.code].orEmpty(),
            onValueChange = {
                // The typed text is kept as typed; the value is what it parses to, or none.
                onText(field.code, it)
                onValue(field.code, typedValue(field.type, it.trim()))
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (field.type == QuestionType.NUMBER) KeyboardType.Decimal else KeyboardType.Text,
            ),
            singleLine = true,
        )
    }
}

/**
 * The caller trims the text first, and an empty text clears the value.
 */
private fun typedValue(type: QuestionType, text: String): Value? = when {
    text.isEmpty() -> null
    // An integer is tried before a decimal: "12" gives Integer 12, "12.50" gives Decimal 12.50 and
    // "1e3" a Decimal, while "12a" gives null.
    type == QuestionType.NUMBER -> text.toLongOrNull()?.let { Value.Integer(it) } ?: text.toBigDecimalOrNull()?.let { Value.Decimal(it) }
    // A time that does not parse gives null, so the field stays unanswered while its text is kept.
    type == QuestionType.TIME -> Value.parseTimeOfDay(text)
    else -> Value.Text(text)
}

/**
 * Accuracy is shown in whole meters, cut down rather than rounded, so 7.9 shows as 7. A dash
 * stands in when the fix has no accuracy.
 */
@Composable
private fun LocationSection(location: LocationState, enabled: Boolean, onRefresh: () -> Unit) {
    SectionCard(title = stringResource(R.string.checkin_location)) {
        when (location) {
            LocationState.Reading -> Busy(stringResource(R.string.checkin_location_reading))
            is LocationState.Done -> when (val result = location.result) {
                // A mock fix is named among the blockers.
                is LocationResult.Fix -> Text(
                    stringResource(R.string.checkin_location_ok, result.fix.accuracyMeters?.toInt() ?: "–"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                is LocationResult.Unavailable -> Text(
                    stringResource(R.string.checkin_location_unavailable),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Refresh is disabled while a reading is under way as well as while sending.
        OutlinedButton(
            onClick = onRefresh,
            enabled = enabled && location != LocationState.Reading,
            content = Texts.refreshLocationLabel,
        )
    }
}

@Composable
private fun PhotosSection(draft: CheckInDraft, enabled: Boolean, onPhotos: () -> Unit) {
    SectionCard(title = stringResource(R.string.checkin_photos)) {
        // One line per rule, counting the photos whose category equals the rule's code.
        draft.photoRules.forEach { rule ->
            Text(
                "• ${rule.label}: ${draft.photos.count { it.category == rule.code }}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        OutlinedButton(onClick = onPhotos, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            // The label depends on whether any photo has been taken yet.
            Text(stringResource(if (draft.photos.isEmpty()) R.string.checkin_take_photos else R.string.checkin_change_photos))
        }
    }
}

/** The button of a picked answer: its label, or the pick prompt while nothing is picked. */
@Composable
fun PickButton(
    label: String,
    picked: Boolean,
    searchable: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The label takes the spare width and is cut to two lines with an ellipsis, so the trailing
    // mark stays visible.
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (picked) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The trailing mark differs for searchable questions.
        Text(if (searchable) "⌕" else "▾")
    }
}

/**
 * The choices of one question in a list, with their group headers and distances; a search field
 * above narrows them by label when [searchable].
 */
@Composable
fun PickDialog(
    question: String,
    choices: List<Choice>,
    searchable: Boolean,
    onChoose: (Choice) -> Unit,
    onCancel: () -> Unit,
) {
    // The query is dropped when the dialog leaves composition, so each opening starts unfiltered.
    var query by rememberSaveable { mutableStateOf("") }
    // A blank query shows every choice. Otherwise the trimmed query is matched case-insensitively
    // inside each label, so " ab " matches "Cab".
    val shown = if (query.isBlank()) choices else choices.filter { it.label.contains(query.trim(), ignoreCase = true) }
    // The row content is built from the filtered list, so an index always points into shown.
    val row = PickDialogItemContent(shown, shown, onChoose)
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(question) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The search field appears only for searchable questions.
                if (searchable) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = Texts.searchLabel,
                        singleLine = true,
                    )
                }
                // Shown when nothing matches the query or the question has no choices.
                if (shown.isEmpty()) Text(stringResource(R.string.checkin_pick_nothing))
                // The height cap keeps the dialog within the screen, and the list scrolls inside
                // it.
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Choice codes act as the list keys, so they must be unique within shown, as
                    // LazyColumn requires distinct keys.
                    items(
                        count = shown.size,
                        key = PickDialogItemKey({ _, choice -> choice.code }, shown),
                        contentType = PickDialogItemType(shown),
                    ) { index -> row(this, index) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onCancel, content = Texts.pickCancelLabel) },
    )
}

/**
 * The running check-in: when it was confirmed and when it ends, the interviews completed, starting
 * or resuming an interview, and ending the check-in after a confirmation, which an open interview
 * prevents.
 */
@Composable
fun RunningScreen(
    checkIn: CheckInEntity?,
    context: RunningContext?,
    stats: RunningStats,
    now: Instant,
    message: UiMessage?,
    onStartInterview: () -> Unit,
    onEndCheckIn: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onDismissMessage: () -> Unit,
) {
    var ending by rememberSaveable { mutableStateOf(false) }

    // The app name stands in as the title while there is no check-in.
    ScreenScaffold(title = checkIn?.title ?: stringResource(R.string.app_name)) {
        MessageBanner(message, onDismissMessage)
        SectionCard {
            if (checkIn != null) {
                // Formatted in the device's default locale and time zone, unlike the end time
                // below.
                val confirmed = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(Date(checkIn.confirmedAtMillis))
                Text(stringResource(R.string.running_confirmed, confirmed), style = MaterialTheme.typography.bodyMedium)
                if (checkIn.summary.isNotEmpty()) Text(checkIn.summary, style = MaterialTheme.typography.bodySmall)
            }
            // The end time is shown in the study's zone, as in the auto-end message.
            context?.let {
                Text(
                    stringResource(R.string.running_ends_at, StudyRules.fill("{to}", null, it.endsAt, it.study.zone)),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Shown even when the count is zero.
            LabeledValue(stringResource(R.string.running_completed_label), stats.completed.toString())
        }
        // One button both starts and resumes, depending on whether an interview is open.
        Button(onClick = onStartInterview, modifier = Modifier.fillMaxWidth().height(56.dp)) {
            Text(stringResource(if (stats.inProgress) R.string.running_resume_interview else R.string.running_start_interview))
        }
        // While an interview is open, a note explains why ending is disabled.
        if (stats.inProgress) {
            Text(stringResource(R.string.running_end_needs_closed_interview), style = MaterialTheme.typography.bodySmall)
            // Past its end, the check-in ends by itself once the open interview is closed.
            if (context != null && now >= context.endsAt) {
                Text(stringResource(R.string.running_end_pending), style = MaterialTheme.typography.bodySmall)
            }
        }
        // Ending is disabled while an interview is open; otherwise the tap opens the confirmation
        // dialog.
        OutlinedButton(
            onClick = { ending = true },
            enabled = !stats.inProgress,
            modifier = Modifier.fillMaxWidth(),
            content = Texts.endCheckInLabel,
        )
        // The version label is centered and opens diagnostics.
        VersionLabel(onOpenDiagnostics = onOpenDiagnostics, modifier = Modifier.align(Alignment.CenterHorizontally))
    }

    if (ending) {
        // The text names how many interviews were completed. Confirming closes the dialog before
        // calling onEndCheckIn.
        AlertDialog(
            onDismissRequest = { ending = false },
            title = Texts.endTitle,
            text = { Text(stringResource(R.string.running_end_text, stats.completed)) },
            confirmButton = {
                Button(onClick = { ending = false; onEndCheckIn() }, content = Texts.endConfirmLabel)
            },
            dismissButton = {
                TextButton(onClick = { ending = false }, content = Texts.endCancelLabel)
            },
        )
    }
}
