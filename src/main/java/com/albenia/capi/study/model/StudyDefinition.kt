/*
 * Describes one whole study as a single serializable value, bringing together its check-in form,
 * questions and rules with optional parameters, tables, assignments and texts.
 */
package com.albenia.capi.study.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; a missing field without one, such as checkIn
 * or questions, makes decoding fail.
 */
@Serializable
data class StudyDefinition(
    val format: Int,
    val study: String,
    val title: String,
    val timeZone: String,
    val parameters: List<ParameterDecl> = emptyList(),
    val tables: List<TableDecl> = emptyList(),
    val assignments: AssignmentsDecl? = null,
    val checkIn: CheckInForm,
    val rules: List<Rule> = emptyList(),
    val checkInEndsAt: List<String> = emptyList(),
    val abandonReasons: List<Option> = emptyList(),
    val texts: Map<String, String> = emptyMap(),
    val questions: List<Question>,
)
