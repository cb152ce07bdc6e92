package com.albenia.capi.study.checkin

import com.albenia.capi.study.expr.Value
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/** `null` for nulls, objects, arrays and primitives that are neither text, boolean nor number. */
fun JsonElement.toValue(): Value? {
    if (this is JsonNull) return null
    val primitive = this as? JsonPrimitive ?: return null
    // Checked first, so a quoted "true" or "12" stays text.
    if (primitive.isString) return Value.Text(primitive.content)

    primitive.booleanOrNull?.let { return Value.of(it) }
    // Only integers that fit a Long become Integer; larger ones fall through to Decimal.
    primitive.longOrNull?.let { return Value.Integer(it) }

    // An integral number stays an integer; any other number becomes a decimal.
    return primitive.content.toBigDecimalOrNull()?.let { decimal -> Value.Decimal(decimal) }
}

/**
 * DateTime goes out as epoch milliseconds and Duration as minutes; toValue reads both back as
 * Integer.
 */
fun Value.toJson(): JsonElement = when (this) {
    is Value.Text -> JsonPrimitive(value)
    is Value.Integer -> JsonPrimitive(value)
    is Value.Decimal -> JsonPrimitive(value)
    is Value.Bool -> JsonPrimitive(value)
    is Value.Date -> JsonPrimitive(value.toString())
    is Value.TimeOfDay -> JsonPrimitive(toString())
    is Value.DateTime -> JsonPrimitive(value.toEpochMilli())
    is Value.Duration -> JsonPrimitive(value.toMinutes())
    is Value.Items -> JsonArray(values.map { it?.toJson() ?: JsonNull })
}
