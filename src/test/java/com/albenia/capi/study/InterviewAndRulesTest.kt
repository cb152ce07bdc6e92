/*
 * Drives Questionnaire and StudyRules over the fixture study for a check-in at shop 2, passing the
 * same instant for both time arguments. It covers page navigation that skips questions hidden by
 * showIf, per-page answer problems and the special answer, the hours window rule, the per-shop
 * quota rule, and when a running check-in must end.
 */
package com.albenia.capi.study

import com.albenia.capi.study.checkin.CheckInForm
import com.albenia.capi.study.checkin.CheckInValues
import com.albenia.capi.study.expr.Value
import com.albenia.capi.study.interview.AnswerProblem
import com.albenia.capi.study.interview.Answers
import com.albenia.capi.study.interview.CheckInContext
import com.albenia.capi.study.interview.Questionnaire
import com.albenia.capi.study.model.RuleAction
import com.albenia.capi.study.rules.QuotaCounts
import com.albenia.capi.study.rules.RuleVerdict
import com.albenia.capi.study.rules.StudyRules
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant

class InterviewAndRulesTest {
    private val study = Fixture.study
    private val form = CheckInForm(study, 7)
    /**
     * Only the shop is set, because the rules tested here read just the chosen shop.
     */
    private val atShop = CheckInValues(mapOf("shop" to Value.Integer(2)))
    private val noon = Fixture.noon
    private val questionnaire = Questionnaire(study, CheckInContext(form, atShop, noon))
    private val rules = StudyRules(study, form)

    @Test
    fun pagesSkipQuestionsHiddenByShowIf() {
        // For a non-smoker page 2 is hidden, so moving forward from 2 lands on 3 and moving back
        // from 3 lands on 1; for a smoker page 2 stays.
        val nonSmoker = Answers().with("smoker", Value.Integer(2))
        assertEquals(3, questionnaire.nextPage(2, nonSmoker, noon, noon))
        assertEquals(1, questionnaire.previousPage(3, nonSmoker, noon, noon))
        assertEquals(2, questionnaire.nextPage(2, nonSmoker.with("smoker", Value.Integer(1)), noon, noon))
    }

    @Test
    fun problemsAndSpecialAnswer() {
        // The first page holds the age question.
        val page = questionnaire.pages[0]
        val age = page.question
        assertEquals(listOf(AnswerProblem.Missing(age)), questionnaire.problems(page, Answers(), noon, noon))
        // The definition limits age to 18–99, so 150 gives OutOfRange with those bounds.
        assertEquals(
            listOf(AnswerProblem.OutOfRange(age, 18.0, 99.0)),
            questionnaire.problems(page, Answers().with("age", Value.Integer(150)), noon, noon),
        )
        // A value under age_special satisfies the page even though age itself is empty.
        val refused = Answers().with("age_special", Value.Integer(98))
        assertEquals(emptyList<AnswerProblem>(), questionnaire.problems(page, refused, noon, noon))
        // An answer replaces the special marker.
        assertEquals(
            Answers(mapOf("age" to Value.Integer(30))),
            questionnaire.normalize(refused.with("age", Value.Integer(30)), noon, noon),
        )
    }

    @Test
    fun windowRuleFollowsTheShopHours() {
        // Noon (10:00Z) is 12:00 in the study's zone, inside the shop hours. 19:00Z is 21:00
        // there, past the 20:00 close, so rule hours blocks the check-in with its message.
        assertEquals(RuleVerdict.Allowed, rules.check(RuleAction.CHECK_IN, atShop, noon, noon))
        val evening = Instant.parse("2026-06-01T19:00:00Z")
        assertEquals(RuleVerdict.Blocked("hours", "Open 08:00-20:00"), rules.check(RuleAction.CHECK_IN, atShop, evening, evening))
    }

    @Test
    fun quotaRuleCountsTheCheckInsInterviews() {
        // QuotaCounts(1, 5) passes while QuotaCounts(2, 0) trips perShop, so the limit reacts to
        // the first count, not the second.
        assertEquals(RuleVerdict.Allowed, rules.check(RuleAction.INTERVIEW_START, atShop, noon, noon, QuotaCounts(1, 5)))
        assertEquals(
            RuleVerdict.Blocked("perShop", "Enough"),
            rules.check(RuleAction.INTERVIEW_START, atShop, noon, noon, QuotaCounts(2, 0)),
        )
    }

    @Test
    fun checkInEndsWhenTheShopCloses() {
        // The shop closes at 20:00 in the study's zone, which is two hours ahead of UTC (noon is
        // 10:00Z), so the check-in ends at 18:00Z.
        assertEquals(Instant.parse("2026-06-01T18:00:00Z"), rules.checkInEndsAt(atShop, noon))
    }
}
