package com.albenia.capi.study.model

import kotlinx.serialization.Serializable

/**
 * A study rule.
 *
 * Two kinds of rules, distinguished by [type]:
 *  - `"window"` rules, bounded by [from]..[to].
 *  - `"quota"` rules, with a [scope] and a [max].
 */
@Serializable
data class Rule(
    val id: String,
    /** Discriminator: `"window"` or `"quota"`. */
    val type: RuleType,
    /** The activity this rule applies to. */
    val action: RuleAction? = null,
    val enabledIf: String? = null,
    val from: String? = null,
    val to: String? = null,
    val scope: QuotaScope? = null,
    val max: String? = null,
    val message: String? = null,
)
