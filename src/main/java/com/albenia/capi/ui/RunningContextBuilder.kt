/*
 * Reconstructs the in-memory state of an ongoing check-in from storage: it loads the study from
 * the pinned package, decodes the stored check-in request, rebuilds form values, and derives start
 * time, rules, questionnaire and end time from them. It returns null, after logging, when the
 * package does not load.
 */
package com.albenia.capi.ui

import android.util.Log

import com.albenia.capi.data.local.CheckInEntity
import com.albenia.capi.data.local.StudyPackageEntity
import com.albenia.capi.data.remote.CheckInRequest
import com.albenia.capi.study.StudyLoadResult
import com.albenia.capi.study.StudyLoader
import com.albenia.capi.study.checkin.CheckInForm
import com.albenia.capi.study.interview.CheckInContext
import com.albenia.capi.study.interview.Questionnaire
import com.albenia.capi.study.rules.StudyRules
import com.albenia.capi.ui.interview.RunningContext

import java.time.Instant

class RunningContextBuilder(private val pkg: StudyPackageEntity, private val checkIn: CheckInEntity, private val model: AppViewModel) {


    suspend fun build(): RunningContext? {
        // Build only from the check-in's pinned package; if that package
        // does not load, there is no running context.
        val study = (StudyLoader.load(
            pkg.definitionJson, pkg.fieldworkJson,
        ) as? StudyLoadResult.Loaded)?.study
        if (study == null) {
            Log.e("AppViewModel", "The pinned package of check-in ${checkIn.id} does not load")
            return null
        }
        // The stored request JSON is decoded with the shared API Json configuration; a malformed
        // value throws here rather than returning null.
        val request = com.albenia.capi.data.remote.apiJson
            .decodeFromString(CheckInRequest.serializer(), checkIn.requestJson)
        // The interviewer number falls back to 0 when the view model holds no registration.
        val form = CheckInForm(study, model._registration.value?.interviewerNumber ?: 0)
        val values = form.valuesFromWire(request.fields)
        // When the check-in started: the trusted time if known, otherwise
        // the device time.
        val openedAt = Instant.ofEpochMilli(
            request.startedAt.trustedMillis ?: request.startedAt.deviceMillis,
        )
        // Rules, questionnaire and end time all use the same openedAt, so they agree on when the
        // check-in began.
        val rules = StudyRules(study, form)
        return RunningContext(
            checkIn = checkIn,
            study = study,
            form = form,
            values = values,
            startedAt = openedAt,
            rules = rules,
            questionnaire = Questionnaire(
                study,
                CheckInContext(form, values, openedAt),
            ),
            endsAt = rules.checkInEndsAt(values, openedAt),
        )
    }
}
