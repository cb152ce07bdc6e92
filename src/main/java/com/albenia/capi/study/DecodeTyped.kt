/*
 * Decodes one JSON value into a typed Value for a declared ValueType, and rejects anything that
 * does not fit with an IllegalArgumentException. decodeTyped handles null and list input first,
 * then requires a JSON primitive and picks a branch by type. Each branch throws through
 * decodeTypedBad, and label supplies the expected-type phrase for the message.
 */
package com.albenia.capi.study

import com.albenia.capi.study.expr.Value
import com.albenia.capi.study.model.ValueType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.time.DateTimeException
import java.time.LocalDate

/** Converts a JSON value to a value of the declared type. JSON null gives null; anything that does
 *  not fit the type throws [IllegalArgumentException]. */
fun decodeTyped(element: JsonElement, type: ValueType): Value? {
  // Null is returned before any type check, so every type, INT_LIST included, accepts JSON null.
  if (element is JsonNull) return null
  if (type == ValueType.INT_LIST) {
    // Elements must be integer numbers; a string, a fractional number (1.5) or anything else fails
    // the whole value.
    val items = element as? JsonArray
      ?: throw IllegalArgumentException("expected ${label(type)}, got $element")
    // One bad element fails the whole list, and the message shows the entire array rather than
    // that element.
    return Value.Items(items.map { item ->
      val primitive = item as? JsonPrimitive
      primitive
        ?.takeUnless { it.isString }
        ?.content?.toLongOrNull()
        ?.let { Value.Integer(it) }
        ?: throw IllegalArgumentException("expected ${label(type)}, got $element")
    })
  }
  val primitive = element as? JsonPrimitive
    ?: throw IllegalArgumentException("expected ${label(type)}, not an object or list")
  return when (type) {
    ValueType.BOOL -> Value.of(
      if (primitive.isString) decodeTypedBad(type, primitive) else (primitive.booleanOrNull ?: decodeTypedBad(type, primitive)),
    )
    // Quoted "5" fails on isString, while 5.0 and true fail toLongOrNull.
    ValueType.INT -> Value.Integer(
      if (primitive.isString) decodeTypedBad(type, primitive) else (primitive.content.toLongOrNull() ?: decodeTypedBad(type, primitive)),
    )
    // Accepts 5 and 1.5 but not "1.5" or true.
    ValueType.DECIMAL -> Value.Decimal(
      if (primitive.isString || primitive.booleanOrNull != null) decodeTypedBad(type, primitive)
      else (primitive.content.toBigDecimalOrNull() ?: decodeTypedBad(type, primitive)),
    )
    ValueType.STRING -> Value.Text(if (!primitive.isString) decodeTypedBad(type, primitive) else primitive.content)
    // The value must be a JSON string, and a null result from the parser also counts as a
    // mismatch.
    ValueType.DURATION -> Value.parseDuration(if (!primitive.isString) decodeTypedBad(type, primitive) else primitive.content)
      ?: decodeTypedBad(type, primitive)
    ValueType.TIME -> Value.parseTimeOfDay(if (!primitive.isString) decodeTypedBad(type, primitive) else primitive.content)
      ?: decodeTypedBad(type, primitive)
    ValueType.DATE -> Value.Date(
      if (!primitive.isString) decodeTypedBad(type, primitive)
      else try {
        // ISO form only, so "2026-11-20" parses but "20/11/2026" throws DateTimeException and is
        // reported as a mismatch.
        LocalDate.parse(primitive.content)
      } catch (e: DateTimeException) {
        decodeTypedBad(type, primitive)
      },
    )
    // INT_LIST has already returned above, and this branch keeps the when exhaustive.
    ValueType.INT_LIST -> decodeTypedBad(type, primitive)
  }
}

/**
 * The Nothing return type lets calls sit inside expressions of any branch type.
 */
private fun decodeTypedBad(type: ValueType, primitive: JsonPrimitive): Nothing =
  throw IllegalArgumentException("expected ${label(type)}, got $primitive")

private fun label(type: ValueType) = when (type) {
  ValueType.BOOL -> "a boolean"
  ValueType.INT -> "an integer"
  ValueType.DECIMAL -> "a number"
  ValueType.STRING -> "a string"
  ValueType.DURATION -> "a duration such as \"30m\""
  ValueType.TIME -> "a time such as \"06:00\""
  ValueType.DATE -> "a date such as \"2026-11-20\""
  ValueType.INT_LIST -> "a list of integers such as [5, 14]"
}
