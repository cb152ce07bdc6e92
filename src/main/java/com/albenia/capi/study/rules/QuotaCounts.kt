/*
 * Pair of counts that quota rules compare against their maximum.
 */
package com.albenia.capi.study.rules

data class QuotaCounts(val inCheckIn: Int, val byInterviewer: Int)
