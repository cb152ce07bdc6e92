package com.albenia.capi.study.expr

/**
 * The result of type-checking an expression: the type it yields and the
 * problems found.
 */
class TypeCheck(
    /** The type the expression evaluates to. */
    val type: ExprType,
    /** Why the expression is not valid. */
    val errors: List<String>,
)
