/*
 * Two quota scopes; CHECK_IN serializes as camel-case "checkIn", not "check_in".
 */
package com.albenia.capi.study.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class QuotaScope {
    @SerialName("checkIn")     CHECK_IN,
    @SerialName("interviewer") INTERVIEWER
}
