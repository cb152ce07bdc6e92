package com.albenia.capi.study.expr

/**
 * The static type of an expression. A concrete type appears where it is known; [Unknown] is the wildcard that
 * means "could be anything" and is compatible with every other type.
 */
sealed interface ExprType {

    /** A boolean. */
    data object Bool : ExprType

    /** A whole number (no decimal point). */
    data object Integer : ExprType

    /** A fractional number; also the common supertype for [Integer] in numeric joins. */
    data object Decimal : ExprType

    /** Free text. */
    data object Text : ExprType

    /** A date-time. */
    data object DateTime : ExprType

    /** A time of day. */
    data object TimeOfDay : ExprType

    /** A bare calendar date. */
    data object Date : ExprType

    /** A span of time. */
    data object Duration : ExprType

    /** The `null` literal. */
    data object Null : ExprType

    /** A value whose static type is not known. It is compatible with (and unifies to) everything. */
    data object Unknown : ExprType

    /** A list whose items are of type [element]. */
    data class ListOf(val element: ExprType) : ExprType

    /** A short, user-facing name for error messages (`"string"`, `"datetime"`, …). */
    fun describe(): String = when (this) {
        Bool -> "boolean"
        Integer -> "integer"
        Decimal -> "decimal"
        Text -> "string"
        DateTime -> "datetime"
        TimeOfDay -> "time"
        Date -> "date"
        Duration -> "duration"
        Null -> "null"
        Unknown -> "unknown"
        is ListOf -> "list<${element.describe()}>"
    }

    /** [describe] with an indefinite article, for sentences (`an integer`, `a datetime`). */
    fun article(): String {
        val d = describe()
        // Safe to index because describe() never returns an empty string; "integer" and "unknown"
        // take "an", while "list<…>" takes "a".
        return if (d[0] in "aeiou") "an $d" else "a $d"
    }

    companion object {
        /** Parse a name as given by [describe] back into an [ExprType], or `null` for an unrecognised name. */
        fun parse(name: String): ExprType? {
            if (name.startsWith("list<") && name.endsWith(">")) {
                // Strips the 5-character "list<" prefix and the closing ">", so "list<list<date>>"
                // recurses once per level; an unrecognised element name makes the whole list null.
                val element = parse(name.substring(5, name.length - 1))
                return element?.let { ListOf(it) }
            }
            return listOf(
                Bool, Integer, Decimal, Text, DateTime, TimeOfDay, Date, Duration, Null, Unknown,
            ).firstOrNull { it.describe() == name }
        }

        /** The common type of [a] and [b], or `null` if they can't be joined. */
        fun unify(a: ExprType, b: ExprType): ExprType? {
            if (a == b) return a
            // Null sits below every type, so Null joined with Integer gives Integer; two Nulls
            // were already returned by the equality check above.
            if (a == Null) return b
            if (b == Null) return a
            if (a == Unknown || b == Unknown) return Unknown
            // Equal types returned earlier, so this is Integer with Decimal in either order,
            // widening to Decimal.
            if (a.isNumeric && b.isNumeric) return Decimal
            // Lists always join: list<integer> with list<decimal> gives list<decimal>, while
            // list<text> with list<date> gives list<unknown>.
            if (a is ListOf && b is ListOf) return ListOf(unify(a.element, b.element) ?: Unknown)
            return null
        }

        /** Whether a value of type [actual] can be used where [expected] is required. */
        fun fits(actual: ExprType, expected: ExprType): Boolean {
            // Null and Unknown fit every expected type, including lists, so an absent value passes
            // the type check here.
            if (actual == Unknown || actual == Null || expected == Unknown) return true // placeholders, null, open
            if (actual == expected) return true
            // Widening runs one way only: an integer fits where a decimal is wanted, never the
            // reverse.
            if (expected == Decimal && actual == Integer) return true                  // an integer is a decimal
            if (actual is ListOf && expected is ListOf) return fits(actual.element, expected.element)
            return false
        }

        internal val ExprType.isNumeric: Boolean get() = this == Integer || this == Decimal
    }
}
