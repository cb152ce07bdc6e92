/*
 * Two question modes, serialized by kotlinx.serialization as "ask" and "observe".
 */
package com.albenia.capi.study.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class QuestionMode {
    @SerialName("ask")     ASK,
    @SerialName("observe") OBSERVE
}
