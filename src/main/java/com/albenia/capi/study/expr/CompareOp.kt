package com.albenia.capi.study.expr

/** A comparison operator and the symbol it is written with. */
enum class CompareOp(val symbol: String) {
    EQ("=="),
    NE("!="),
    LT("<"),
    LE("<="),
    GT(">"),
    GE(">="),
}
