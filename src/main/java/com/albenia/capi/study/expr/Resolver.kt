package com.albenia.capi.study.expr

/**
 * Looks up question answers by dotted path, returning `null` when there is no
 * answer.
 */
fun interface Resolver {
    /** Whether the path resolves to an answer. */
    fun isAnswered(path: List<String>): Boolean = resolve(path) != null

    /**
     * A null result means no answer; isAnswered relies on that.
     */
    fun resolve(path: List<String>): Value?
}
