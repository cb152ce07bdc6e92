/*
 * Holds one check-in field's settings as a serializable record: code, question type and label,
 * plus optional options, filters and display conditions.
 */
package com.albenia.capi.study.model

import kotlinx.serialization.Serializable

/**
 * Decoding needs only code, type and label; omitted properties take their defaults, so required is
 * true unless set false.
 */
@Serializable
data class CheckInField(
    val code: String,
    val type: QuestionType,
    val label: String,
    val options: List<Option> = emptyList(),
    val optionFilter: String? = null,
    val table: String? = null,
    val filter: String? = null,
    val groupBy: String? = null,
    val search: Boolean = false,
    val sortByDistance: Boolean = false,
    val assignmentColumn: String? = null,
    val enabledIf: String? = null,
    val showIf: String? = null,
    val required: Boolean = true,
)
