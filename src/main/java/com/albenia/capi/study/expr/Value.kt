/*
 * Defines the evaluator's typed values as a sealed set of wrappers. It also provides a display
 * renderer that switches on the variant, and companion parsers that turn HH:MM and Nm/Nh text into
 * time-of-day and duration values, returning null instead of throwing on bad input.
 */
package com.albenia.capi.study.expr

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate

/**
 * A typed runtime datum inside the evaluator.
 */
sealed interface Value {
    data class Bool(val value: Boolean) : Value
    data class Integer(val value: Long) : Value
    data class Decimal(val value: BigDecimal) : Value
    data class Text(val value: String) : Value
    data class Date(val value: LocalDate) : Value
    /** Wall-clock time of day, normalized to minutes since midnight. */
    data class TimeOfDay(val minutes: Int) : Value {
        init {
            // Construction throws IllegalArgumentException outside 0..1439, which is why
            // parseTimeOfDay range-checks before constructing.
            require(minutes in 0 until MINUTES_PER_DAY) { "time of day out of range: $minutes" }
        }

        /**
         * Zero-pads both parts, so 545 minutes renders as 09:05.
         */
        override fun toString(): String =
            "${(minutes / 60).toString().padStart(2, '0')}:" +
                (minutes % 60).toString().padStart(2, '0')
    }
    data class DateTime(val value: Instant) : Value
    data class Duration(val value: java.time.Duration) : Value
    /**
     * Elements may be null; display renders each null as empty text, so a list of 1 and null shows
     * as "[1, ]".
     */
    data class Items(val values: List<Value?>) : Value

    /** Display form; decimals are shown without trailing zeros. */
    fun display(): String = when (this) {
        is Text -> value
        is Integer -> value.toString()
        is Decimal -> value.stripTrailingZeros().toPlainString()
        is Bool -> value.toString()
        is Items -> values.joinToString(prefix = "[", postfix = "]", separator = ", ") { it?.display() ?: "" }
        else -> toString()
    }

    companion object {
        const val MINUTES_PER_DAY = 24 * 60

        /**
         * Returns one of the two shared instances rather than allocating a new Bool.
         */
        fun of(value: Boolean): Bool = if (value) TRUE else FALSE

        val TRUE = Bool(true)
        val FALSE = Bool(false)

        private val TIME_OF_DAY = Regex("""(\d{2}):(\d{2})""")

        /** Parses `HH:MM` text into a [TimeOfDay], or null when invalid. */
        fun parseTimeOfDay(text: String): TimeOfDay? {
            val match = TIME_OF_DAY.matchEntire(text) ?: return null
            val hours = match.groupValues[1].toInt()
            val minutes = match.groupValues[2].toInt()
            // Two-digit groups admit values up to 99, so this check turns inputs like 24:00 or
            // 12:60 into null.
            if (hours > 23 || minutes > 59) return null
            return TimeOfDay(hours * 60 + minutes)
        }

        private val DURATION = Regex("""(\d+)([mh])""")

        /** Parses `Nm`/`Nh` text into a [Duration], or null when invalid. */
        fun parseDuration(text: String): Duration? {
            val match = DURATION.matchEntire(text) ?: return null
            // A digit run too long for a Long yields null here instead of a NumberFormatException.
            val amount = match.groupValues[1].toLongOrNull() ?: return null
            // Duration.ofHours and ofMinutes throw ArithmeticException when the amount overflows
            // the seconds count; that case is mapped to null.
            return try {
                when (match.groupValues[2]) {
                    "m" -> Duration(java.time.Duration.ofMinutes(amount))
                    "h" -> Duration(java.time.Duration.ofHours(amount))
                    else -> null
                }
            } catch (e: ArithmeticException) {
                null
            }
        }
    }
}
