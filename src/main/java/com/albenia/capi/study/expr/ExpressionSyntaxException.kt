package com.albenia.capi.study.expr

/** A malformed expression, reported with the offending position in its source. */
class ExpressionSyntaxException(message: String, val source: String, val position: Int) :
    IllegalArgumentException(
        "$message at position $position in \"$source\"",
    )
