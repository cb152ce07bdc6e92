package com.albenia.capi.study.expr

/** A lexical unit: what it is, its text, and where it starts in the source. */
data class Token(val kind: Kind, val text: String, val position: Int) {
    /**
     * END is described in words instead of by its text.
     */
    fun describe(): String = if (kind == Kind.END) "end of expression" else "'$text'"
}
