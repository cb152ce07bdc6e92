package com.albenia.capi.study.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The type of a value, serialized under its lower-camel-case name.
 */
@Serializable
enum class ValueType {
    /**
     * SerialName fixes the wire name, so constants may be renamed, but editing these strings
     * changes accepted input.
     */
    @SerialName("bool") BOOL,
    @SerialName("int") INT,
    @SerialName("decimal") DECIMAL,
    @SerialName("string") STRING,
    @SerialName("duration") DURATION,
    @SerialName("time") TIME,
    @SerialName("date") DATE,
    @SerialName("intList") INT_LIST,
}
