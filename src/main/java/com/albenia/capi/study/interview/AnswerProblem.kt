package com.albenia.capi.study.interview

import com.albenia.capi.study.model.Question

/** A single reason an answer can't be accepted. */
sealed interface AnswerProblem {
    /**
     * Every problem names the question it applies to, so problems can be grouped per question.
     */
    val question: Question

    data class Missing(override val question: Question) : AnswerProblem

    /** The "specify" free-text required for the answer is missing. */
    data class SpecifyMissing(override val question: Question) : AnswerProblem

    /** A number-type answer with a decimal part — must be a whole number. */
    data class NotInteger(override val question: Question) : AnswerProblem

    /**
     * Keeps the bounds the answer was checked against; either may be null.
     */
    data class OutOfRange(
        override val question: Question,
        val min: Double?,
        val max: Double?,
    ) : AnswerProblem
}
