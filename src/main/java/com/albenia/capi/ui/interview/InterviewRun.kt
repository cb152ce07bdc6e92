package com.albenia.capi.ui.interview

import com.albenia.capi.data.local.InterviewEntity
import com.albenia.capi.study.interview.Answers
import java.time.Instant

/**
 * A running interview: its stored entity, the answers so far, when each question was answered,
 * the current page and the moment the interview started.
 */
data class InterviewRun(
    val entity: InterviewEntity,
    val answers: Answers,
    val answeredAt: Map<String, Long>,
    val page: Int,
    val startedAt: Instant,
)
