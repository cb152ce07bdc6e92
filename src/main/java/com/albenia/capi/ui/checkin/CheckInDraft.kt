/*
 * Holds the state of one check-in round and turns it into the list of messages saying why it
 * cannot be sent yet. The fix and here properties take a coordinate from the location state only
 * once a reading has finished with a fix. blockers then checks answers, study rules, photo counts,
 * the location reading, proximity and the capture gate in that order, adding one message per
 * problem, so an empty list means nothing blocks sending.
 */
package com.albenia.capi.ui.checkin

import com.albenia.capi.R
import com.albenia.capi.capture.CaptureGate
import com.albenia.capi.capture.LocationFix
import com.albenia.capi.capture.LocationResult
import com.albenia.capi.study.checkin.CheckInForm
import com.albenia.capi.study.checkin.CheckInValues
import com.albenia.capi.study.checkin.FieldProblem
import com.albenia.capi.study.checkin.GeoPoint
import com.albenia.capi.study.checkin.ProximityCheck
import com.albenia.capi.study.model.RuleAction
import com.albenia.capi.study.rules.RuleVerdict
import com.albenia.capi.study.rules.StudyRules
import com.albenia.capi.ui.UiMessage
import com.albenia.capi.ui.camera.PhotoCategoryRule
import com.albenia.capi.ui.interview.toMessage

import java.time.Instant

/**
 * Everything in the check-in round: the answers, the chosen photos and the
 * location reading.
 */
internal data class CheckInDraft(
    val id: String,
    val title: String,
    val version: Int,
    val dataRevision: Int,
    val form: CheckInForm,
    val rules: StudyRules,
    val values: CheckInValues = CheckInValues(),
    val photos: List<DraftPhoto> = emptyList(),
    val location: LocationState = LocationState.Reading,
    val sending: Boolean = false,
) {
    /**
     * Null while the reading is still running, or when it finished as unavailable.
     */
    val fix: LocationFix? get() = (location as? LocationState.Done)?.result?.let { (it as? LocationResult.Fix)?.fix }

    val here: GeoPoint? get() = fix?.let { GeoPoint(latitude = it.latitude, longitude = it.longitude) }

    /**
     * The photo categories, translated for the shared counting logic.
     */
    val photoRules: List<PhotoCategoryRule>
        get() = form.photoCategories.map { PhotoCategoryRule(it.category, it.label, it.min, it.max) }

    /**
     * Why the round still can't be sent, as coded messages.
     */
    fun blockers(
        gate: CaptureGate.State,
        now: Instant,
    ): List<UiMessage> = buildList {
        val here = here
        val answerProblems = form.problems(values = values, now = now, here = here)
        // Study rules are checked only when every answer passes, so a rule message never appears
        // alongside answer messages; when it does appear it comes first.
        if (answerProblems.isEmpty()) {
            (rules.check(RuleAction.CHECK_IN, values, now, now) as? RuleVerdict.Blocked)?.let { add(it.toMessage()) }
        }
        for (problem in answerProblems) {
            val q = problem.field.label
            when (problem) {
                is FieldProblem.Missing -> add(UiMessage(R.string.checkin_blocker_missing, args = listOf(q)))
                is FieldProblem.NotOffered -> add(UiMessage(R.string.checkin_blocker_not_offered, args = listOf(q)))
                is FieldProblem.SpecifyMissing -> add(UiMessage(R.string.checkin_blocker_specify, args = listOf(q)))
            }
        }
        for (rule in photoRules) {
            // Photos whose category matches no rule code, including those with a null category,
            // count toward no rule.
            val count = photos.count { it.category == rule.code }
            // With min 2 and max 3, one photo adds the "few" message citing 2, and four photos add
            // the "many" message citing 3; a null max sets no upper limit.
            if (count < rule.min) add(UiMessage(R.string.checkin_blocker_photos_few, args = listOf(rule.label, rule.min)))
            rule.max?.let { max ->
                if (count > max) add(UiMessage(R.string.checkin_blocker_photos_many, args = listOf(rule.label, max)))
            }
        }
        when (location) {
            LocationState.Reading -> add(UiMessage(R.string.checkin_blocker_location_reading))

            is LocationState.Done -> when (val result = location.result) {
                is LocationResult.Unavailable -> add(UiMessage(R.string.checkin_blocker_location_none))

                is LocationResult.Fix -> if (result.fix.isMock) {
                    // A mock fix still counts as a fix, but it adds a message marked strong.
                    add(UiMessage(R.string.checkin_location_mock, strong = true))
                }
            }
        }
        // Distance and radius are cut to whole meters by toInt, so 152.9 m shows as 152.
        when (val proximity = form.proximity(values, here)) {
            // When fix is null, the location section above has already added a reading or
            // unavailable message, so this adds one only when a fix exists.
            ProximityCheck.NoFix -> if (fix != null) add(UiMessage(R.string.checkin_blocker_location_none))
            is ProximityCheck.TooFar ->
                add(
                    UiMessage(
                        R.string.checkin_blocker_too_far,
                        args = listOf(proximity.distanceMeters.toInt(), proximity.radiusMeters.toInt()),
                        strong = true,
                    ),
                )
            else -> {}
        }
        if (!gate.isOpen) add(UiMessage(R.string.checkin_blocker_gate))
    }
}
