package com.albenia.capi.ui.interview

import androidx.annotation.StringRes
import com.albenia.capi.R
import com.albenia.capi.study.rules.RuleVerdict
import com.albenia.capi.study.rules.StudyRules
import com.albenia.capi.ui.UiMessage

@get:StringRes
private val RuleVerdict.Blocked.res: Int
    get() = when {
        // A rule's own message wins over its id and becomes the single format argument in
        // toMessage.
        message != null -> R.string.text_raw
        // Matched by exact id.
        ruleId == StudyRules.FIELDWORK_PERIOD -> R.string.refusal_outside_fieldwork
        else -> R.string.rule_blocked
    }

/**
 * Turns a [RuleVerdict.Blocked] verdict into a message. A rule's own message is shown as is; the
 * fieldwork period rule maps to its own string, and anything else falls back to the generic key
 * (never the raw [RuleVerdict.Blocked.ruleId]).
 */
fun RuleVerdict.Blocked.toMessage(): UiMessage =
    UiMessage(res, message?.let { listOf(it) } ?: emptyList(), true)
