/*
 * Six question types, each serialized under its lowercase @SerialName key, so renaming a constant
 * leaves the encoded value unchanged.
 */
package com.albenia.capi.study.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class QuestionType {
    @SerialName("single") SINGLE,
    @SerialName("multi")  MULTI,
    @SerialName("text")   TEXT,
    @SerialName("number") NUMBER,
    @SerialName("time")   TIME,
    @SerialName("pick")   PICK
}
