/*
 * Lists the categories a token can belong to, as plain enum constants.
 */
package com.albenia.capi.study.expr

// ── Tokens ─────────────────────────────────────────────────────────────────

enum class Kind {
    INTEGER, DECIMAL, DURATION, STRING,   // literals
    IDENT,
    KEYWORD,
    OPERATOR,
    PUNCT,
    END,
}
