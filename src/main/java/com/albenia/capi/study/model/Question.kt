/*
 * Holds one question as an immutable, serializable value: its code, type and text, plus optional
 * display, condition, option-list, numeric-range and answer settings, with no logic of its own.
 */
package com.albenia.capi.study.model

import kotlinx.serialization.Serializable

/**
 * Only code, type and text lack defaults, so kotlinx.serialization requires just those keys when
 * decoding and fills any other missing key from its default.
 */
@Serializable
data class Question(
    val code: String,
    val type: QuestionType,
    val text: String,
    val instruction: String? = null,
    val mode: QuestionMode = QuestionMode.ASK,
    val exportLabel: String? = null,
    val showIf: String? = null,
    val whenHidden: String? = null,
    val inline: String? = null,
    val required: Boolean = true,
    val options: List<Option> = emptyList(),
    val optionFilter: String? = null,
    val table: String? = null,
    val filter: String? = null,
    val groupBy: String? = null,
    val search: Boolean = false,
    val otherOption: Option? = null,
    val min: Double? = null,
    val max: Double? = null,
    val integer: Boolean = false,
    val exclusive: List<Int> = emptyList(),
    val specialAnswers: List<Option> = emptyList(),
    val showCodes: Boolean = false,
)
