package com.albenia.capi.ui.interview

import com.albenia.capi.study.checkin.Choice
import com.albenia.capi.study.expr.Value
import com.albenia.capi.study.interview.Answers
import com.albenia.capi.study.interview.Questionnaire
import com.albenia.capi.study.model.Question
import java.time.Instant

/**
 * Groups the answer state and callbacks that the interview composables need.
 *
 * @property choices the options the questionnaire offers for a question with the current answers
 * @property visible whether a question is visible with the current answers
 * @property special the special choice currently picked for a question, or null
 */
internal class AnswerScope(
    val answers: Answers,
    val questionnaire: Questionnaire,
    val now: Instant,
    val startedAt: Instant,
    val onAnswer: (String, Value?) -> Unit,
    val onSpecial: (Question, Long?) -> Unit,
    /** Free text entered to specify an answer. */
    val onSpecifyText: (String, String) -> Unit,
) {

    /**
     * Evaluated on every call against this scope's answers and clock, so choices can change as
     * answers change; nothing is cached here.
     */
    fun choices(q: Question): List<Choice> = questionnaire.choices(q, answers, now, startedAt)

    fun visible(q: Question): Boolean = questionnaire.isVisible(q, answers, now, startedAt)

    /**
     * Null when the special variable is unset or holds anything other than an integer value.
     */
    fun special(q: Question): Long? = (answers[questionnaire.specialVariable(q)] as? Value.Integer)?.value
}
