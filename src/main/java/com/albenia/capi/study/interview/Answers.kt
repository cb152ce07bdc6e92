package com.albenia.capi.study.interview

import com.albenia.capi.study.checkin.toJson
import com.albenia.capi.study.expr.Value
import kotlinx.serialization.json.JsonObject

/** The interview's answers by variable: question codes, special markers and specify texts. */
data class Answers(val values: Map<String, Value?> = emptyMap()) {
    operator fun get(variable: String): Value? = values[variable]

    /** A copy with [variable] set to [value]; a null value removes it. */
    fun with(variable: String, value: Value?): Answers =
        Answers(if (value == null) values - variable else values + (variable to value))

    /** The answers as stored and sent; unset variables are left out. */
    fun toJson(): JsonObject = JsonObject(values.mapNotNull { (k, v) -> v?.let { k to it.toJson() } }.toMap())
}
