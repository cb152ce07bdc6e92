package com.albenia.capi.study.expr

import java.math.BigDecimal
import java.time.DateTimeException
import java.time.Duration
import java.time.ZoneId

/**
 * Evaluates one parsed [Expression] against a [Resolver] with three-valued
 * [truth], strict typing, silent absence. Holds only the study [zone], so a single instance
 * serves every node in a study.
 */
class Evaluator(private val zone: ZoneId) {

    /** Evaluates [expression]; an absent or mistyped result is the `null` [Value]. */
    fun evaluate(expression: Expression, resolver: Resolver): Value? = eval(expression.root, resolver)

    /** Evaluates [expression] as a condition; only `true` passes — absence/null is not-met. */
    fun condition(expression: Expression, resolver: Resolver): Boolean =
        evaluate(expression, resolver) == Value.TRUE

    private fun eval(node: Node, r: Resolver): Value? = when (node) {
        is Node.Literal -> node.value
        is Node.NullLiteral -> null
        is Node.Path -> r.resolve(node.segments)
        is Node.ListLiteral -> Value.Items(node.items.map { eval(it, r) })
        is Node.Negate -> negate(eval(node.operand, r))
        is Node.Not -> truth(eval(node.operand, r))?.let { Value.of(!it) }
        is Node.And -> logical(node.operands, r, stopOn = false)
        is Node.Or -> logical(node.operands, r, stopOn = true)
        is Node.Arithmetic -> arithmetic(node.plus, eval(node.left, r), eval(node.right, r))
        is Node.Compare -> compare(node.op, eval(node.left, r), eval(node.right, r))
        is Node.IsNull -> Value.of((eval(node.operand, r) == null) != node.negated)
        is Node.In -> contains(eval(node.list, r), eval(node.element, r))
        is Node.Call -> call(node, r)
    }

    /**
     * Truth of [value] under three-valued logic: `true`/`false` for booleans; `null` (the
     * unknown) for present-but-non-boolean; **`false`** for absent — absence is silent,
     * so an absent operand behaves like an unmet condition, never like an error.
     */
    private fun truth(value: Value?): Boolean? = when (value) {
        // Absent counts as false, not unknown, so `!x` with `x` absent is true and `x & y` stops
        // at `x`.
        null -> false
        is Value.Bool -> value.value
        else -> null
    }

    /**
     * Short-circuit `&`/`|`: `|` stops on a true operand (`true`), `&` on a false one
     * ([stopOn] names the stopping truth). An operand of unknown truth reached first yields
     * `null`; otherwise the opposite constant.
     */
    private fun logical(operands: List<Node>, r: Resolver, stopOn: Boolean): Value? {
        for (operand in operands) {
            // Operands are checked left to right, so an unknown operand seen first wins even if a
            // later one would stop: `5 | true` is absent, but `true | 5` is true.
            val t = truth(eval(operand, r)) ?: return null
            if (t == stopOn) return Value.of(stopOn)
        }
        // An empty operand list gives `&` true and `|` false.
        return Value.of(!stopOn)
    }

    /**
     * Negating Long.MIN_VALUE would overflow, so that value becomes absent.
     */
    private fun negate(value: Value?): Value? = when (value) {
        is Value.Integer -> if (value.value == Long.MIN_VALUE) null else Value.Integer(-value.value)
        is Value.Decimal -> Value.Decimal(value.value.negate())
        is Value.Duration -> Value.Duration(value.value.negated())
        else -> null
    }

    /**
     * `+`/`-`. Identical temporal types add/subtract to a [Value.Duration]; a duration shifts an
     * instant; integers stay exact integers; anything else (incl. `null`) is absent.
     */
    private fun arithmetic(plus: Boolean, a: Value?, b: Value?): Value? {
        if (a == null || b == null) return null
        return try {
            when {
                a is Value.Integer && b is Value.Integer ->
                    Value.Integer(if (plus) Math.addExact(a.value, b.value) else Math.subtractExact(a.value, b.value))
                // Mixed integer and decimal operands widen to BigDecimal and give a Decimal, e.g.
                // `1 + 2.5` is 3.5.
                a.isNumber() && b.isNumber() -> {
                    val x = a.decimal()
                    val y = b.decimal()
                    Value.Decimal(if (plus) x.add(y) else x.subtract(y))
                }
                a is Value.DateTime && b is Value.Duration ->
                    Value.DateTime(if (plus) a.value.plus(b.value) else a.value.minus(b.value))
                // Only `duration + instant` is defined; `duration - instant` falls through to
                // absent.
                a is Value.Duration && b is Value.DateTime && plus ->
                    Value.DateTime(b.value.plus(a.value))
                // The result is positive when `a` is later: 10:00 minus 09:30 gives PT30M.
                a is Value.DateTime && b is Value.DateTime && !plus ->
                    Value.Duration(Duration.between(b.value, a.value))
                a is Value.Duration && b is Value.Duration ->
                    Value.Duration(if (plus) a.value.plus(b.value) else a.value.minus(b.value))
                else -> null
            }
        } catch (_: ArithmeticException) { null } // integer overflow → absent
        catch (_: DateTimeException) { null } // instant out of range → absent
    }

    /**
     * Comparison. Equality ([CompareOp.EQ]/[CompareOp.NE]) needs equal *values*; ordering operators
     * need values that order ([order] non-null). Mismatched or null operands fail gracefully:
     * `==` over types that neither order nor are both text/bool is **absent**, not coerced.
     */
    private fun compare(op: CompareOp, rawA: Value?, rawB: Value?): Value? {
        // A null operand makes every comparison false, never absent.
        if (rawA == null || rawB == null) return Value.FALSE
        // Ordered kinds settle equality here, by compareTo rather than equals. So `2 == 2.0`
        // holds, because BigDecimal.compareTo ignores scale.
        order(rawA, rawB)?.let { ord ->
            return Value.of(
                when (op) {
                    CompareOp.EQ -> ord == 0
                    CompareOp.NE -> ord != 0
                    CompareOp.LT -> ord < 0
                    CompareOp.LE -> ord <= 0
                    CompareOp.GT -> ord > 0
                    CompareOp.GE -> ord >= 0
                },
            )
        }
        // Only text and bool reach this point.
        val eq = when {
            rawA is Value.Text && rawB is Value.Text -> rawA.value == rawB.value
            rawA is Value.Bool && rawB is Value.Bool -> rawA.value == rawB.value
            else -> return null // not comparable → absent (strict typing)
        }
        return when (op) {
            CompareOp.EQ -> Value.of(eq)
            CompareOp.NE -> Value.of(!eq)
            else -> null // no ordering on text/bool
        }
    }

    /** Total order within one value kind, or null when the kinds do not order together. */
    private fun order(a: Value, b: Value): Int? = when {
        a is Value.Integer && b is Value.Integer -> a.value.compareTo(b.value)
        a.isNumber() && b.isNumber() -> a.decimal().compareTo(b.decimal())
        a is Value.DateTime && b is Value.DateTime -> a.value.compareTo(b.value)
        // Times of day compare by their minutes field.
        a is Value.TimeOfDay && b is Value.TimeOfDay -> a.minutes.compareTo(b.minutes)
        a is Value.Date && b is Value.Date -> a.value.compareTo(b.value)
        a is Value.Duration && b is Value.Duration -> a.value.compareTo(b.value)
        else -> null
    }

    /** `in`: membership of [element] among the [list]'s items, under the same value equality as `==`
     *  (integer/decimal equal by numeric value, so `2 in [2.0]` holds). Absent list or element → false;
     *  a non-list operand is absent. */
    private fun contains(list: Value?, element: Value?): Value? {
        if (list == null || element == null) return Value.FALSE
        if (list !is Value.Items) return null
        // Null items never match, because compare returns false on a null operand.
        return Value.of(list.values.any { compare(CompareOp.EQ, element, it) == Value.TRUE })
    }

    private fun call(node: Node.Call, r: Resolver): Value? {
        val args = node.args
        return when (node.function) {
            // The single argument is cast to a path node.
            BuiltinFunction.ANSWERED -> Value.of(r.isAnswered((args[0] as Node.Path).segments))
            // An unknown condition is absent, while an absent condition takes the else branch,
            // since absent counts as false.
            BuiltinFunction.IF -> truth(eval(args[0], r))?.let { eval(if (it) args[1] else args[2], r) }
            // The sequence stops evaluating operands after the first non-null one.
            BuiltinFunction.COALESCE -> args.asSequence().map { eval(it, r) }.firstOrNull { it != null }
            // A non-list operand gives absent rather than zero.
            BuiltinFunction.COUNT -> (eval(args[0], r) as? Value.Items)?.let { Value.Integer(it.values.size.toLong()) }
            BuiltinFunction.CONTAINS -> contains(eval(args[0], r), eval(args[1], r))
            // `endOfDay(day, at)` combines a day with a time-of-day operand. Strictly typed:
            // a non-day or non-time operand is absent, not coerced to the epoch.
            BuiltinFunction.END_OF_DAY -> {
                // The day operand must be an instant (DateTime), not a Date.
                val day = eval(args[0], r) as? Value.DateTime ?: return null
                val at = eval(args[1], r) as? Value.TimeOfDay ?: return null
                Value.DateTime(StudyTime.endOfDay(day.value, at, zone))
            }
        }
    }

    private fun Value.isNumber(): Boolean = this is Value.Integer || this is Value.Decimal

    /**
     * This is only reached after isNumber() holds.
     */
    private fun Value.decimal(): BigDecimal = when (this) {
        is Value.Integer -> BigDecimal.valueOf(value)
        is Value.Decimal -> value
        else -> error("not a number: $this")
    }
}
