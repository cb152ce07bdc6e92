/*
 * Infers a static type for a parsed expression by walking its tree bottom-up, collecting error
 * messages instead of throwing. Each call to infer builds a fresh Run, whose type method
 * dispatches on the node kind and hands operators and builtin calls to helpers that check operand
 * types. A failed check records a message and yields ExprType.Unknown, and most checks accept
 * Unknown and Null, so one mistake rarely produces further messages higher up. The result pairs
 * the root's type with every message collected.
 */
package com.albenia.capi.study.expr

internal object TypeInference {
    /**
     * [env] maps a [Node.Path]'s segments to the type of the value it names.
     */
    fun infer(expression: Expression, env: (List<String>) -> ExprType): TypeCheck =
        Run(env).let { TypeCheck(it.type(expression.root), it.errors) }

    /**
     * Holds the error list for one inference pass; infer creates a new one each time, so messages
     * from different expressions never mix.
     */
    private class Run(private val env: (List<String>) -> ExprType) {
        private val errorList = mutableListOf<String>()
        val errors: List<String> get() = errorList

        /**
         * Returns Unknown so callers can use the call directly as the node's type; later checks
         * accept Unknown, which stops the mistake from being reported again by enclosing nodes.
         */
        private fun error(message: String): ExprType {
            errorList += message
            return ExprType.Unknown
        }

        /**
         * An empty list literal, or items whose types do not unify, gives a list of Unknown
         * without an error.
         */
        fun type(node: Node): ExprType = when (node) {
            is Node.Literal -> literal(node.value)
            Node.NullLiteral -> ExprType.Null
            is Node.Path -> env(node.segments)
            is Node.ListLiteral ->
                ExprType.ListOf(
                    node.items.map(::type)
                        .reduceOrNull { a, b -> ExprType.unify(a, b) ?: ExprType.Unknown } ?: ExprType.Unknown,
                )
            is Node.Negate -> {
                val operand = type(node.operand)
                when (operand) {
                    ExprType.Integer, ExprType.Decimal, ExprType.Duration, ExprType.Unknown -> operand
                    // A negated null is typed Unknown rather than reported.
                    ExprType.Null -> ExprType.Unknown
                    else -> error("cannot negate ${operand.article()}")
                }
            }
            is Node.Not -> condition(type(node.operand), "not")
            is Node.And -> {
                // Every operand is typed and checked, even after a bad one, so all problems are
                // reported; the result is Bool either way.
                node.operands.forEach { condition(type(it), "and") }
                ExprType.Bool
            }
            is Node.Or -> {
                node.operands.forEach { condition(type(it), "or") }
                ExprType.Bool
            }
            is Node.Arithmetic -> arithmetic(node.plus, type(node.left), type(node.right))
            is Node.Compare -> compare(node.op, type(node.left), type(node.right))
            is Node.IsNull -> {
                // The operand is typed only so that errors inside it are collected; its type does
                // not matter.
                type(node.operand)
                ExprType.Bool
            }
            is Node.In -> membership(type(node.list), type(node.element), "in")
            is Node.Call -> call(node)
        }

        private fun literal(value: Value): ExprType = when (value) {
            is Value.Bool -> ExprType.Bool
            is Value.Integer -> ExprType.Integer
            is Value.Decimal -> ExprType.Decimal
            is Value.Text -> ExprType.Text
            is Value.Duration -> ExprType.Duration
            is Value.DateTime -> ExprType.DateTime
            is Value.TimeOfDay -> ExprType.TimeOfDay
            is Value.Date -> ExprType.Date
            // The element type of an items value is not statically known.
            is Value.Items -> ExprType.ListOf(ExprType.Unknown)
        }

        private fun condition(type: ExprType, operator: String): ExprType {
            if (type != ExprType.Bool && type != ExprType.Null && type != ExprType.Unknown) {
                error("'$operator' needs a condition, not ${type.article()}")
            }
            return ExprType.Bool
        }

        /**
         * Case order matters: Unknown or Null on either side suppresses errors first; two Integers
         * stay Integer, while any other numeric mix, such as Integer plus Decimal, widens to
         * Decimal. Duration plus DateTime is accepted only for addition and DateTime minus
         * DateTime only for subtraction, so Duration minus DateTime ends in the subtraction error.
         */
        private fun arithmetic(plus: Boolean, a: ExprType, b: ExprType): ExprType {
            val numeric = with(ExprType) { a.isNumeric && b.isNumeric }
            return when {
                a == ExprType.Unknown || b == ExprType.Unknown -> ExprType.Unknown
                a == ExprType.Null || b == ExprType.Null -> ExprType.Unknown
                a == ExprType.Integer && b == ExprType.Integer -> ExprType.Integer
                numeric -> ExprType.Decimal
                a == ExprType.DateTime && b == ExprType.Duration -> ExprType.DateTime
                plus && a == ExprType.Duration && b == ExprType.DateTime -> ExprType.DateTime
                !plus && a == ExprType.DateTime && b == ExprType.DateTime -> ExprType.Duration
                a == ExprType.Duration && b == ExprType.Duration -> ExprType.Duration
                plus -> error("cannot add ${a.article()} and ${b.article()}")
                else -> error("cannot subtract ${b.article()} from ${a.article()}")
            }
        }

        /**
         * Unknown or Null on either side yields Bool without a message.
         */
        private fun compare(op: CompareOp, a: ExprType, b: ExprType): ExprType {
            if (a == ExprType.Unknown || b == ExprType.Unknown || a == ExprType.Null || b == ExprType.Null) {
                return ExprType.Bool
            }
            // Any numeric mix, or two equal types from ORDERED, supports every comparison
            // operator; Date against DateTime does not.
            val ordered = with(ExprType) { a.isNumeric && b.isNumeric } ||
                (a == b && a in ORDERED)
            val equality = a == b && (a == ExprType.Text || a == ExprType.Bool)
            return when {
                ordered -> ExprType.Bool
                // Two Text or two Bool operands allow only == and !=, so Text < Text is reported.
                equality && (op == CompareOp.EQ || op == CompareOp.NE) -> ExprType.Bool
                equality -> error("${a.article()} can only be compared with == and !=")
                a is ExprType.ListOf || b is ExprType.ListOf ->
                    error("lists cannot be compared; use 'in' or contains()")
                else -> error("cannot compare ${a.article()} with ${b.article()}")
            }
        }

        /**
         * Shared by 'in' and contains(); what names the operator in the messages.
         */
        private fun membership(list: ExprType, element: ExprType, what: String): ExprType {
            when (list) {
                is ExprType.ListOf ->
                    if (!equatable(list.element, element)) {
                        error("'$what' looks for ${element.article()} in ${list.article()}")
                    }

                ExprType.Unknown, ExprType.Null -> Unit
                else -> error("'$what' needs a list, not ${list.article()}")
            }
            return ExprType.Bool
        }

        /**
         * Integer and Decimal match each other, but lists never match, even two lists of the same
         * type.
         */
        private fun equatable(a: ExprType, b: ExprType): Boolean = when {
            a == ExprType.Unknown || b == ExprType.Unknown || a == ExprType.Null || b == ExprType.Null -> true
            with(ExprType) { a.isNumeric && b.isNumeric } -> true
            else -> a == b && a !is ExprType.ListOf
        }

        /**
         * Arguments are read by fixed position for each function.
         */
        private fun call(node: Node.Call): ExprType = when (node.function) {
            BuiltinFunction.IF -> {
                // The condition is checked first; the result is the unified type of the two
                // branches.
                condition(type(node.args[0]), "if")
                val then = type(node.args[1])
                val otherwise = type(node.args[2])
                ExprType.unify(then, otherwise)
                    ?: error("the branches of if() differ: ${then.describe()} and ${otherwise.describe()}")
            }

            // All arguments are typed by map before unifying left to right, so each argument's own
            // errors are collected; the first mismatch returns from call with Unknown and stops
            // further unification.
            BuiltinFunction.COALESCE ->
                node.args.map(::type).reduce { a, b -> ExprType.unify(a, b)
                    ?: return error("the arguments of coalesce() differ: ${a.describe()} and ${b.describe()}") }

            BuiltinFunction.COUNT -> {
                val list = type(node.args[0])
                if (list !is ExprType.ListOf && list != ExprType.Unknown && list != ExprType.Null) {
                    error("count() needs a list, not ${list.article()}")
                }
                // Integer is returned even when the argument is not a list.
                ExprType.Integer
            }

            BuiltinFunction.CONTAINS -> membership(type(node.args[0]), type(node.args[1]), "contains()")

            // The arguments are not typed, so errors inside them go unreported.
            BuiltinFunction.ANSWERED -> ExprType.Bool

            BuiltinFunction.END_OF_DAY -> {
                val instant = type(node.args[0])
                val time = type(node.args[1])
                // Both checks always run, so both messages can appear; the result is DateTime
                // regardless.
                if (!ExprType.fits(instant, ExprType.DateTime)) {
                    error("endOfDay() needs a datetime first, not ${instant.article()}")
                }
                if (!ExprType.fits(time, ExprType.TimeOfDay)) {
                    error("endOfDay() needs a time second, not ${time.article()}")
                }
                ExprType.DateTime
            }
        }

        /**
         * Text and Bool are absent, which limits them to equality comparisons.
         */
        private companion object {
            // Types whose values can be compared with the ordering operators.
            val ORDERED: Set<ExprType> =
                setOf(ExprType.DateTime, ExprType.TimeOfDay, ExprType.Date, ExprType.Duration)
        }
    }
}
