/*
 * Serializable wrapper for the assignment column list, which serialized input must supply because
 * it has no default.
 */
package com.albenia.capi.study.model

import kotlinx.serialization.Serializable

@Serializable
data class AssignmentsDecl(
    val columns: List<AssignmentColumn>,
)
