/*
 * Required start and end of a fieldwork period, kept as unparsed strings.
 */
package com.albenia.capi.study.model

import kotlinx.serialization.Serializable

@Serializable
data class FieldworkPeriod(val start: String, val end: String)
