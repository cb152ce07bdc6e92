package com.albenia.capi.study.rules

/** Outcome of gating a check-in action. */
sealed interface RuleVerdict {
    data object Allowed : RuleVerdict
    /**
     * ruleId is the failing rule's id or FIELDWORK_PERIOD; message is null for the fieldwork
     * check.
     */
    data class Blocked(val ruleId: String, val message: String?) : RuleVerdict
}
