/*
 * Serializable study entry (identifier, title, version, draft flag), decoded as elements of the
 * studies catalog list.
 */
package com.albenia.capi.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StudySummary(val study: String, val title: String, val version: Int, val isDraft: Boolean)
