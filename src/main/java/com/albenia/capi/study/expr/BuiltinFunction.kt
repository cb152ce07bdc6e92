package com.albenia.capi.study.expr

/** The closed set of standard functions—no registry, no reflection. */
enum class BuiltinFunction(val functionName: String, val minArgs: Int, val maxArgs: Int) {
    /** `answered(x)` — true once the on-path step `x` holds a value. */
    ANSWERED("answered", 1, 1),
    /** `if(cond, a, b)` — lazily picks a branch (the other is never evaluated). */
    IF("if", 3, 3),
    /** `coalesce(x, …)` — first non-null operand, else absent. */
    COALESCE("coalesce", 1, Int.MAX_VALUE),
    /** `count(list)` — number of items. */
    COUNT("count", 1, 1),
    /** `contains(list, x)` — membership by equality. */
    CONTAINS("contains", 2, 2),
    /** `endOfDay(day, at)` — the day's `at` wall-clock time as an instant. */
    END_OF_DAY("endOfDay", 2, 2);

    companion object {
        /**
         * Lookup is by exact, case-sensitive name; an unknown name yields null. Each function name
         * is distinct, so no entry shadows another.
         */
        private val byName: Map<String, BuiltinFunction> = entries.associateBy { it.functionName }

        fun named(name: String): BuiltinFunction? = byName[name]
    }
}
