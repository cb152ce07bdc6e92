package com.albenia.capi.study.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Activity a rule applies to; serialized as the camelCase action name. */
@Serializable
enum class RuleAction {
    /**
     * Changing these SerialName strings breaks decoding of existing rule JSON.
     */
    @SerialName("checkIn") CHECK_IN,
    @SerialName("interviewStart") INTERVIEW_START,
    @SerialName("interviewFinish") INTERVIEW_FINISH,
}
