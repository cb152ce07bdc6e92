/*
 * Decides whether a check-in action may proceed by evaluating the study's authored rules. `check`
 * first rejects any time outside the fieldwork period. It then walks the rules in definition
 * order, skipping those whose `enabledIf` is false, and returns the first `Blocked` verdict.
 * Window rules apply only to their own action, and quota rules apply only to `INTERVIEW_START`.
 * `checkInEndsAt` uses the same resolver to compute a deadline.
 */
package com.albenia.capi.study.rules

import com.albenia.capi.study.Study
import com.albenia.capi.study.checkin.CheckInForm
import com.albenia.capi.study.checkin.CheckInValues
import com.albenia.capi.study.expr.Evaluator
import com.albenia.capi.study.expr.Resolver
import com.albenia.capi.study.expr.Value
import com.albenia.capi.study.model.QuotaScope
import com.albenia.capi.study.model.Rule
import com.albenia.capi.study.model.RuleAction
import com.albenia.capi.study.model.RuleType
import java.time.Instant
import java.time.ZoneId

/**
 * Evaluates a study's rules against a live check-in.
 *
 * `now` and `interview.startedAt` are resolved here as context values; every
 * other path is handed to the [CheckInForm] path resolver.
 */
class StudyRules(private val study: Study, private val form: CheckInForm) {

    private val evaluator = Evaluator(study.zone)

    fun check(
        action: RuleAction,
        values: CheckInValues,
        checkInStart: Instant,
        now: Instant,
        counts: QuotaCounts = QuotaCounts(0, 0),
        interviewStart: Instant? = null,
    ): RuleVerdict {
        // Fieldwork period is checked before any authored rule.
        if (now < study.fieldworkStart || now > study.fieldworkEnd) {
            // Both bounds are inclusive, so `now` exactly at the fieldwork start or end passes.
            // This verdict carries no message.
            return RuleVerdict.Blocked(FIELDWORK_PERIOD, null)
        }
        // One resolver is built per call and shared by every rule's expressions.
        val resolver = resolver(values, checkInStart, now, interviewStart)
        for (rule in study.definition.rules) {
            // A disabled rule produces no verdict at all, neither allowed nor blocked.
            if (rule.enabledIf != null && !evaluator.condition(study.expression(rule.enabledIf), resolver)) continue
            val verdict = when (rule.type) {
                RuleType.WINDOW -> if (rule.action == action) window(rule, resolver, now) else RuleVerdict.Allowed
                RuleType.QUOTA -> if (action == RuleAction.INTERVIEW_START) quota(rule, resolver, counts) else RuleVerdict.Allowed
            }
            // The first blocking rule wins, so rule order decides which id and message are
            // reported.
            if (verdict is RuleVerdict.Blocked) return verdict
        }
        return RuleVerdict.Allowed
    }

    /** Resolved check-in end (the form's `checkInEndsAt` formulas, min'd with the fieldwork end) — the whole-check-in deadline. */
    fun checkInEndsAt(values: CheckInValues, checkInStart: Instant): Instant {
        // `checkInStart` is passed as `now`, so `now` in these formulas means the check-in start,
        // and `interview.startedAt` resolves to null.
        val resolver = resolver(values, checkInStart, checkInStart, null)
        // Formulas that do not yield a date-time are dropped.
        val resolved = study.definition.checkInEndsAt.mapNotNull { expr ->
            (evaluator.evaluate(study.expression(expr), resolver) as? Value.DateTime)?.value
        }
        // `fieldworkEnd` is always included, so `min()` has at least one element. With no usable
        // formulas, the result is the fieldwork end.
        return (resolved + study.fieldworkEnd).min()
    }

    private fun window(rule: Rule, resolver: Resolver, now: Instant): RuleVerdict {
        val from = rule.from?.let { (evaluator.evaluate(study.expression(it), resolver) as? Value.DateTime)?.value }
        val to = rule.to?.let { (evaluator.evaluate(study.expression(it), resolver) as? Value.DateTime)?.value }
        // A missing or non-date bound leaves that side open. For example, with `to` at 17:00,
        // 17:00 passes and 17:01 blocks.
        val blocked = (from != null && now < from) || (to != null && now > to)
        return if (blocked) {
            RuleVerdict.Blocked(rule.id, rule.message?.let { fill(it, from, to, study.zone) })
        } else RuleVerdict.Allowed
    }

    private fun quota(rule: Rule, resolver: Resolver, counts: QuotaCounts): RuleVerdict {
        // A missing or non-integer `max` makes the rule allow.
        val max = (rule.max?.let { evaluator.evaluate(study.expression(it), resolver) } as? Value.Integer)?.value
            ?: return RuleVerdict.Allowed
        // A rule without a scope also allows.
        val used = when (rule.scope ?: return RuleVerdict.Allowed) {
            QuotaScope.CHECK_IN -> counts.inCheckIn
            QuotaScope.INTERVIEWER -> counts.byInterviewer
        }
        // The action blocks once `used` reaches `max`. For example, with `max` 3, a count of 2
        // allows and 3 blocks, and `max` 0 always blocks.
        return if (used < max) RuleVerdict.Allowed else RuleVerdict.Blocked(rule.id, rule.message)
    }

    private fun resolver(
        values: CheckInValues,
        checkInStart: Instant,
        now: Instant,
        interviewStart: Instant?,
    ): Resolver = Resolver { path ->
        when (path[0]) {
            "now" -> Value.DateTime(now)
            "interview" -> if (path.getOrNull(1) == "startedAt" && interviewStart != null) Value.DateTime(interviewStart) else null
            else -> form.resolve(path, values, checkInStart, null, null)
        }
    }

    companion object {
        const val FIELDWORK_PERIOD = "fieldwork_period"

        /**
         * A missing bound fills its placeholder with an empty string. For example, "Open
         * {from}–{to}" with bounds 09:00 and 17:00 becomes "Open 09:00–17:00".
         */
        fun fill(message: String, from: Instant?, to: Instant?, zone: ZoneId): String {
            val f = from?.let { hhmm(it, zone) }.orEmpty()
            val t = to?.let { hhmm(it, zone) }.orEmpty()
            return message.replace("{from}", f).replace("{to}", t)
        }

        private fun hhmm(at: Instant, zone: ZoneId): String {
            // The time is rendered as 24-hour, zero-padded text in the study zone with seconds
            // dropped, so 7:05:59 becomes "07:05".
            val t = at.atZone(zone).toLocalTime()
            return t.hour.toString().padStart(2, '0') + ":" + t.minute.toString().padStart(2, '0')
        }
    }
}
