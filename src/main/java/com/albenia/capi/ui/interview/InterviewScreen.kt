/*
 * Renders one interview page in Compose and passes every edit up through callbacks; answers are
 * never stored here. InterviewScreen wraps the run's answers, the clock values and the callbacks
 * in an AnswerScope. Every editor reads the current answer from that scope and writes back through
 * its onAnswer, onSpecial or onSpecifyText, so a selection only changes once the caller recomposes
 * with new answers. QuestionEditor picks an editor by question type. The text, number and time
 * editors keep the raw typed text in saveable local state and commit a parsed value or null on
 * each keystroke. The navigation buttons depend on the page's problems and, on the last page, on
 * the finish verdict.
 */
package com.albenia.capi.ui.interview

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.albenia.capi.R
import com.albenia.capi.study.expr.Value
import com.albenia.capi.study.interview.AnswerProblem
import com.albenia.capi.study.interview.Questionnaire
import com.albenia.capi.study.model.Option
import com.albenia.capi.study.model.Question
import com.albenia.capi.study.model.QuestionMode
import com.albenia.capi.study.model.QuestionType
import com.albenia.capi.study.rules.RuleVerdict
import com.albenia.capi.ui.ChoiceRow
import com.albenia.capi.ui.MessageBanner
import com.albenia.capi.ui.ScreenScaffold
import com.albenia.capi.ui.UiMessage
import com.albenia.capi.ui.checkin.PickButton
import com.albenia.capi.ui.checkin.PickDialog
import com.albenia.capi.ui.resolve
import java.time.Instant

/**
 * One interview page: the page's question with its editor, visible follow-up questions,
 * answer problems and the back/next/finish navigation. Abandoning opens a reason dialog.
 */
@Composable
fun InterviewScreen(
    run: InterviewRun,
    questionnaire: Questionnaire,
    now: Instant,
    finishVerdict: RuleVerdict,
    abandonReasons: List<Option>,
    message: UiMessage?,
    onAnswer: (code: String, value: Value?) -> Unit,
    onSpecial: (Question, Long?) -> Unit,
    onSpecifyText: (variable: String, text: String) -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit,
    onFinish: () -> Unit,
    onAbandon: (reason: Int, specify: String?) -> Unit,
    onDismissMessage: () -> Unit,
) {
    // Local only: the abandon dialog is composed while this is true, and both its confirm and
    // cancel paths set it back to false.
    var showAbandon by remember { mutableStateOf(false) }
    // System back goes to the same onBack as the toolbar and the bottom Back button, so all three
    // stay in step.
    BackHandler(onBack = onBack)
    val page = questionnaire.pages[run.page]
    // A fresh scope is built on every recomposition, so editors always see the answers and
    // callbacks from this call's parameters.
    val scope = AnswerScope(run.answers, questionnaire, now, run.startedAt, onAnswer, onSpecial, onSpecifyText)
    // Problems are recomputed from the current answers on every recomposition, so the Next and
    // Finish buttons enable themselves as soon as the last problem is resolved.
    val problems = questionnaire.problems(page, run.answers, now, run.startedAt)
    // The page is last when the questionnaire finds no next page from run.page + 1 with the
    // current answers; an answer change that brings a later page back also turns Finish back into
    // Next.
    val last = questionnaire.nextPage(run.page + 1, run.answers, now, run.startedAt) == null
    // Only a Blocked verdict matters here; any other verdict becomes null and leaves Finish
    // enabled as far as rules go.
    val blocked = finishVerdict as? RuleVerdict.Blocked

    ScreenScaffold(
        title = stringResource(R.string.interview_title, page.question.code),
        onBack = onBack,
        actions = {
            TextButton(onClick = { showAbandon = true }) {
                Text(stringResource(R.string.interview_abandon))
            }
        },
        bottomBar = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f).height(52.dp)) {
                    BackText()
                }
                // Exactly one forward button is shown: Finish on the last page, Next otherwise.
                if (last) {
                    // Finish needs both an empty problem list and no blocking verdict, while Next
                    // only needs an empty problem list.
                    Button(
                        onClick = onFinish,
                        enabled = problems.isEmpty() && blocked == null,
                        modifier = Modifier.weight(1f).height(52.dp),
                    ) {
                        Text(stringResource(R.string.interview_finish))
                    }
                } else {
                    Button(
                        onClick = onNext,
                        enabled = problems.isEmpty(),
                        modifier = Modifier.weight(1f).height(52.dp),
                    ) {
                        Text(stringResource(R.string.interview_next))
                    }
                }
            }
        },
    ) {
        // Progress is page index plus one over the page count: index 2 of 10 pages gives 0.3.
        // Pages skipped by nextPage make the bar jump rather than move one step.
        LinearProgressIndicator(
            progress = { (run.page + 1).toFloat() / questionnaire.pages.size },
            modifier = Modifier.fillMaxWidth(),
        )
        MessageBanner(message, onDismissMessage)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The question code is always shown; a second badge marks questions in observe mode.
            Badge(page.question.code, MaterialTheme.colorScheme.primaryContainer,
                MaterialTheme.colorScheme.onPrimaryContainer)
            if (page.question.mode == QuestionMode.OBSERVE) {
                Badge(stringResource(R.string.interview_observe),
                    MaterialTheme.colorScheme.tertiaryContainer, MaterialTheme.colorScheme.onTertiaryContainer)
            }
        }
        // The question text is resolved against the current answers and times, so it can change as
        // earlier answers change.
        Text(
            questionnaire.text(page.question, run.answers, now, run.startedAt),
            style = MaterialTheme.typography.titleLarge,
        )
        questionnaire.instruction(page.question, run.answers, now, run.startedAt)?.let {
            Instruction(it)
        }
        // The page's inline questions are handed to the editor, but only a SINGLE editor uses
        // them.
        QuestionEditor(page.question, scope, page.inline)
        // Single questions show their follow-ups under the chosen answer; all others below the editor.
        if (page.question.type != QuestionType.SINGLE) {
            // Visibility is rechecked on every recomposition, so a follow-up appears or disappears
            // as soon as an answer changes it.
            page.inline.filter { scope.visible(it) }.forEach { InlineQuestion(it, scope) }
        }
        // Missing answers are not listed as problem text.
        problems.filterNot { it is AnswerProblem.Missing }.forEach {
            Text(problemText(it), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium)
        }
        // On the last page, explain why finishing is blocked.
        if (last && blocked != null) {
            // The verdict's own message names the rule, and the fixed text below it adds the
            // general explanation.
            Text(blocked.toMessage().resolve(), color = MaterialTheme.colorScheme.error)
            Text(stringResource(R.string.interview_finish_blocked),
                style = MaterialTheme.typography.bodyMedium)
        }
    }
    // The dialog lives outside the scaffold, so it overlays the whole screen.
    if (showAbandon) {
        AbandonDialog(abandonReasons, onConfirm = { reason, specify ->
            showAbandon = false
            onAbandon(reason, specify)
        }) { showAbandon = false }
    }
}

/**
 * A small rounded label drawn in the given container and content colours, used for the question
 * code and the observe marker.
 */
@Composable
private fun Badge(text: String, container: Color, onContainer: Color) {
    Surface(shape = MaterialTheme.shapes.small, color = container, contentColor = onContainer) {
        Text(text, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun Instruction(text: String) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(text, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium,
            fontStyle = FontStyle.Italic)
    }
}

/**
 * Maps each problem to a message; for OutOfRange a missing bound is shown as a dash, so min null
 * and max 10 render as "–" and "10".
 */
@Composable
private fun problemText(problem: AnswerProblem): String = when (problem) {
    is AnswerProblem.Missing -> stringResource(R.string.interview_problem_missing)
    is AnswerProblem.SpecifyMissing -> stringResource(R.string.interview_problem_specify)
    is AnswerProblem.NotInteger -> stringResource(R.string.interview_problem_integer)
    is AnswerProblem.OutOfRange -> stringResource(R.string.interview_problem_range,
        problem.min?.toString() ?: "–", problem.max?.toString() ?: "–")
}

/** One question's editor. [followUps] are shown under the chosen answer of a single question. */
@Composable
private fun QuestionEditor(question: Question, scope: AnswerScope, followUps: List<Question> = emptyList()) {
    // The answer is read from the scope on every recomposition, so selections shown here always
    // follow the stored answers.
    val answer = scope.answers[question.code]
    when (question.type) {
        QuestionType.SINGLE -> {
            // A flat list of choices without special answers.
            val selected = (answer as? Value.Integer)?.value
            scope.choices(question).forEach { choice ->
                ChoiceRow(choice.label, selected == choice.code, multi = false) {
                    // Tapping the already chosen answer sends the same value again; a single
                    // answer cannot be cleared from here.
                    scope.onAnswer(question.code, Value.Integer(choice.code))
                }
                // The specify field and the visible follow-ups are placed directly under the
                // chosen row only.
                if (selected == choice.code) {
                    if (choice.specify) {
                        SpecifyField(scope.questionnaire.specifyVariable(question, choice.code),
                            choice.specifyLabel, scope)
                    }
                    followUps.filter { scope.visible(it) }.forEach { InlineQuestion(it, scope) }
                }
            }
        }
        QuestionType.MULTI -> {
            // Toggle semantics: tapping an answer adds or removes it; an exclusive answer clears
            // the others and stands alone. The answer is the sorted list of the selected codes.
            val selected = (answer as? Value.Items)?.values?.mapNotNull { (it as? Value.Integer)?.value }.orEmpty()
            // Exclusive codes are turned into Long so they can be compared with the choice codes.
            val exclusive = question.exclusive.map { it.toLong() }.toSet()
            scope.choices(question).forEach { choice ->
                val chosen = choice.code in selected
                ChoiceRow(choice.label, chosen, multi = true) {
                    // Example with selected [1, 3] and exclusive {9}: tapping 9 gives [9]; tapping
                    // 2 gives [1, 3, 2], stored as [1, 2, 3]; tapping 2 while [9] is selected
                    // drops 9 and gives [2]; tapping 1 while [1] is selected gives an empty list.
                    val next = when {
                        chosen -> selected - choice.code
                        choice.code in exclusive -> listOf(choice.code) // exclusive: only on its own
                        else -> selected.filterNot { it in exclusive } + choice.code
                    }
                    // An empty selection is stored as null, so a cleared multi answer counts as
                    // unanswered, not as an empty list.
                    scope.onAnswer(question.code,
                        if (next.isEmpty()) null else Value.Items(next.sorted().map { Value.Integer(it) }))
                }
                // Each chosen answer that asks for a specification gets its own field, stored
                // under that answer's own variable.
                if (chosen && choice.specify) {
                    SpecifyField(scope.questionnaire.specifyVariable(question, choice.code),
                        choice.specifyLabel, scope)
                }
            }
        }
        QuestionType.PICK -> {
            PickAnswer(question, scope)
            Specials(question, scope)
        }
        QuestionType.TEXT -> {
            // Empty or whitespace-only text clears the answer; any other text is stored trimmed,
            // although the field itself keeps what was typed.
            val commit = remember(scope, question) {
                { text: String ->
                    val trimmed = text.trim()
                    scope.onAnswer(question.code, if (trimmed.isEmpty()) null else Value.Text(trimmed))
                }
            }
            FreeText(question, scope, KeyboardType.Text, commit)
            Specials(question, scope)
        }
        QuestionType.NUMBER -> {
            // A decimal comma is accepted; the questionnaire turns the number into the question's value.
            val commit = remember(scope, question) {
                { text: String ->
                    val number = text.trim().replace(',', '.').toBigDecimalOrNull()
                    // For example, "3,5" becomes 3.5 before the questionnaire converts it; text
                    // that cannot be parsed, including an empty field, clears the answer.
                    scope.onAnswer(question.code, number?.let { scope.questionnaire.numberValue(question, it) })
                }
            }
            FreeText(question, scope, KeyboardType.Decimal, commit)
            Specials(question, scope)
        }
        QuestionType.TIME -> {
            // HH:MM entry.
            TimeField(question, scope)
            Specials(question, scope)
        }
    }
}

/** An answer row: a tappable label with a checkbox or radio marker. */
@Composable
private fun OptionRow(label: String, selected: Boolean, multi: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox reports a new checked state, which is ignored; both markers and the whole
        // row run the same onClick.
        if (multi) Checkbox(selected, { onClick() }) else RadioButton(selected, onClick)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A follow-up question shown under its anchor: its text, its instruction when there is one,
 * a [PickButton] opening a [PickDialog], and the specify field of the chosen answer.
 */
@Composable
private fun InlineQuestion(follow: Question, scope: AnswerScope) {
    var dialog by remember { mutableStateOf(false) }
    val choices = scope.choices(follow)
    // The chosen option is found by matching the stored integer against the choices; a stored code
    // with no matching choice shows as unpicked.
    val selected = choices.firstOrNull { it.code == (scope.answers[follow.code] as? Value.Integer)?.value }
    Column(
        modifier = Modifier.padding(start = 24.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The follow-up's code is shown before its resolved text, because follow-ups carry no
        // badge.
        Text("${follow.code}. ${scope.questionnaire.text(follow, scope.answers, scope.now, scope.startedAt)}",
            style = MaterialTheme.typography.titleMedium)
        scope.questionnaire.instruction(follow, scope.answers, scope.now, scope.startedAt)?.let { Instruction(it) }
        // A follow-up without options, such as a number, gets its own editor.
        if (follow.type != QuestionType.SINGLE && follow.type != QuestionType.PICK) {
            // Called without follow-ups, so nesting stops at one level below the anchor.
            QuestionEditor(follow, scope)
        } else {
            PickButton(
                label = selected?.label ?: stringResource(R.string.checkin_pick),
                picked = selected != null,
                searchable = true,
            ) { dialog = true }
            selected?.let { choice ->
                if (choice.specify) {
                    SpecifyField(scope.questionnaire.specifyVariable(follow, choice.code),
                        choice.specifyLabel, scope)
                }
            }
        }
    }
    // The dialog's question text is resolved only while the dialog is open; choosing stores the
    // code and closes it, and cancelling just closes it.
    if (dialog) {
        val text = scope.questionnaire.text(follow, scope.answers, scope.now, scope.startedAt)
        PickDialog(
            question = text,
            choices = choices,
            searchable = follow.search,
            onChoose = { choice ->
                scope.onAnswer(follow.code, Value.Integer(choice.code))
                dialog = false
            },
            onCancel = { dialog = false },
        )
    }
}

/** A single answer picked from a dialog, searchable when the question asks for it. */
@Composable
private fun PickAnswer(question: Question, scope: AnswerScope) {
    var dialog by remember { mutableStateOf(false) }
    val choices = scope.choices(question)
    // Same matching as for inline follow-ups: a stored code with no matching choice leaves the
    // button showing the pick prompt.
    val selected = choices.firstOrNull { it.code == (scope.answers[question.code] as? Value.Integer)?.value }
    PickButton(
        label = selected?.label ?: stringResource(R.string.checkin_pick),
        picked = selected != null,
        searchable = true,
    ) { dialog = true }
    selected?.let { choice ->
        if (choice.specify) {
            SpecifyField(scope.questionnaire.specifyVariable(question, choice.code),
                choice.specifyLabel, scope)
        }
    }
    if (dialog) {
        val text = scope.questionnaire.text(question, scope.answers, scope.now, scope.startedAt)
        PickDialog(
            question = text,
            choices = choices,
            searchable = question.search,
            onChoose = { choice ->
                scope.onAnswer(question.code, Value.Integer(choice.code))
                dialog = false
            },
            onCancel = { dialog = false },
        )
    }
}

/** The specification text of a chosen answer, stored under [variable]. */
@Composable
private fun SpecifyField(variable: String, label: String?, scope: AnswerScope) {
    // The field is controlled by the stored answer: each keystroke goes to onSpecifyText, and the
    // shown text is whatever the store returns on the next recomposition.
    val current = (scope.answers[variable] as? Value.Text)?.value.orEmpty()
    // The lambda is kept for as long as the scope and variable keys stay equal.
    val commit = remember(scope, variable) { { text: String -> scope.onSpecifyText(variable, text) } }
    OutlinedTextField(
        value = current,
        onValueChange = commit,
        modifier = Modifier.fillMaxWidth().padding(start = 24.dp),
        label = { Text(label ?: stringResource(R.string.specify_hint)) },
        singleLine = true,
    )
}

/**
 * A free-text field that keeps the raw typed text locally and hands each change to commit, which
 * decides what is stored.
 */
@Composable
private fun FreeText(
    question: Question,
    scope: AnswerScope,
    keyboard: KeyboardType,
    commit: (String) -> Unit,
) {
    val stored = scope.answers[question.code]
    // Text answers are shown as they are, and any other stored value through its toString; the
    // stored value is read only when the saved state is first created or its keys change.
    val initial = if (stored == null) "" else if (stored is Value.Text) stored.value else stored.toString()
    // Keying on the special answer re-seeds the field from the stored answer when a special answer
    // is set or cleared.
    val text = rememberSaveable(question.code, scope.special(question)) { mutableStateOf(initial) }
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it; commit(it) },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = keyboard != KeyboardType.Text,
    )
}

/** HH:MM entry: two fields, typed digits only, validated and committed as Value.TimeOfDay. */
@Composable
private fun TimeField(question: Question, scope: AnswerScope) {
    val stored = scope.answers[question.code] as? Value.TimeOfDay
    // Both fields are keyed like FreeText: choosing or clearing a special answer reloads them from
    // the stored time. A stored 425 minutes gives "07" and "05".
    val hh = rememberSaveable(question.code, scope.special(question)) {
        mutableStateOf(stored?.let { (it.minutes / 60).toString().padStart(2, '0') }.orEmpty())
    }
    val mm = rememberSaveable(question.code, scope.special(question)) {
        mutableStateOf(stored?.let { (it.minutes % 60).toString().padStart(2, '0') }.orEmpty())
    }
    // Remembered so the same requester stays attached to the minutes field across recompositions.
    val minutesField = remember { FocusRequester() }
    // Called after either field changes: a complete valid pair is stored, and anything partial or
    // out of range clears the answer. For example, "07" and "5" store 425 minutes, and "24" with
    // "00" stores null.
    fun update() {
        val hours = hh.value.toIntOrNull()
        val minutes = mm.value.toIntOrNull()
        scope.onAnswer(question.code,
            if (hours != null && minutes != null && hours in 0..23 && minutes in 0..59) {
                // Hours times 60 plus minutes, so 23:59 gives the largest stored value, 1439.
                Value.TimeOfDay(hours * 60 + minutes)
            } else null)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = hh.value,
            onValueChange = { raw ->
                hh.value = raw.filter(Char::isDigit).take(2)
                update()
                if (hh.value.length == 2) minutesField.requestFocus() // hours complete: go on to the minutes
            },
            modifier = Modifier.weight(1f),
            label = { HoursText() },
            isError = (hh.value.toIntOrNull() ?: 0) > 23,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            singleLine = true,
        )
        Text(":", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = mm.value,
            onValueChange = { raw -> mm.value = raw.filter(Char::isDigit).take(2); update() },
            modifier = Modifier.weight(1f).focusRequester(minutesField),
            label = { MinutesText() },
            isError = (mm.value.toIntOrNull() ?: 0) > 59,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            singleLine = true,
        )
    }
    // The same over-range check drives the message below the row; an incomplete time clears the
    // answer but shows no message.
    val errorHours = hh.value.toIntOrNull()
    val errorMinutes = mm.value.toIntOrNull()
    if ((errorHours ?: 0) > 23 || (errorMinutes ?: 0) > 59) {
        Text(stringResource(R.string.interview_time_invalid),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Lists the question's special answers as check rows; only one can hold at a time, because the
 * scope keeps a single special code per question.
 */
@Composable
private fun Specials(question: Question, scope: AnswerScope) {
    if (question.specialAnswers.isEmpty()) return
    val current = scope.special(question)
    question.specialAnswers.forEach { special ->
        val selected = current == special.code.toLong()
        ChoiceRow(special.label, selected, multi = true) {
            // Tapping the chosen special answer again clears it.
            scope.onSpecial(question, if (selected) null else special.code.toLong())
        }
    }
}

/**
 * Asks for an abandonment reason and, when that reason requires it, a specification; nothing is
 * reported until confirm.
 */
@Composable
private fun AbandonDialog(
    reasons: List<Option>,
    onConfirm: (reason: Int, specify: String?) -> Unit,
    onCancel: () -> Unit,
) {
    // Without declared reasons a single placeholder reason with code 0 is offered.
    val choices = reasons.ifEmpty {
        // The placeholder is built with code 0 and does not ask for a specification.
        listOf(Option(0, stringResource(R.string.interview_abandon_no_reason)))
    }
    // Both values are saveable while the dialog is shown; the dialog leaves composition when it
    // closes, so a new opening starts with no reason and empty text.
    var reason by rememberSaveable { mutableStateOf<Int?>(null) }
    var text by rememberSaveable { mutableStateOf("") }
    // A reason code with no matching choice leaves nothing picked, which keeps confirm disabled.
    val picked = choices.firstOrNull { it.code == reason }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(R.string.interview_abandon_title)) },
        text = {
            Column {
                choices.forEach { choice ->
                    OptionRow(choice.label, reason == choice.code, false) { reason = choice.code }
                }
                // The specification field appears only for a reason that asks for one; text typed
                // for an earlier reason stays in state.
                if (picked?.specify == true) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(picked.specifyLabel ?: stringResource(R.string.specify_hint)) },
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { if (picked != null) onConfirm(picked.code, text.takeIf { picked.specify }) },
                // A reason that asks for a specification needs it before confirming.
                enabled = picked != null && (!picked.specify || text.isNotBlank()),
            ) { Text(stringResource(R.string.interview_abandon_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { CancelText() }
        },
    )
}
