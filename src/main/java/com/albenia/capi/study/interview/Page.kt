package com.albenia.capi.study.interview

import com.albenia.capi.study.model.Question

/** A renderable page: an anchor question plus the questions shown inline with it. */
data class Page(val question: Question, val inline: List<Question>) {
    /**
     * Built anew on every read, with the anchor question always first and then the inline
     * questions in order.
     */
    val questions: List<Question> get() = listOf(question) + inline
}
