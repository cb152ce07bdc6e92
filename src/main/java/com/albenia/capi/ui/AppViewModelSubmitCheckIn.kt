package com.albenia.capi.ui

import com.albenia.capi.capture.LocationFix
import com.albenia.capi.data.remote.ApiResult
import com.albenia.capi.data.remote.CheckInRequest
import com.albenia.capi.data.remote.apiJson
import com.albenia.capi.study.expr.Value
import com.albenia.capi.ui.checkin.CheckInDraft
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.encodeToJsonElement
import java.util.UUID

/**
 * Sends the check-in built from the draft and the study definition. Once the
 * server confirms it, the check-in is committed, the draft cleared and the
 * running check-in shown; otherwise the result is reported and the draft kept.
 */
internal suspend fun AppViewModel.submitCheckIn(draft: CheckInDraft, fix: LocationFix) {
    // The request is built once, so the id that is sent is the same id that is committed and
    // checked below.
    val request = buildCheckInRequest(draft, fix)
    when (val result = api.createCheckIn(request)) {
        is ApiResult.Ok -> {
            // The commit uses the request exactly as sent and the server's confirmedAt, not the
            // local clock.
            commitCheckIn(draft, request, result.value.confirmedAt)

            // Only once committed does the check-in leave the draft.
            _draft.value = null
            _destination.value = Destination.CHECK_IN_RUNNING
            // The threshold is null when the study has no clock_change_threshold or it is not a
            // duration.
            integrity.check(
                checkInId = request.id,
                interviewId = null,
                threshold = (draft.form.study.parameters["clock_change_threshold"] as? Value.Duration)?.value,
            )
        }
        // The device is no longer activated.
        ApiResult.Unauthorized -> lostActivation()
        is ApiResult.Refused -> {
            // The server refused this check-in: the draft gets a fresh id for the
            // next attempt and the reason is shown.
            _draft.update { it?.copy(id = UUID.randomUUID().toString(), sending = false) }
            // The message is set before any leaveForm call, so the reason is still shown after the
            // form closes.
            _message.value = result.messageFor()
            // The study definition the form was filled in against is no longer
            // current, so the form is left.
            if (result.code == "definition_not_current") {
                leaveForm()
            }
        }
        // No answer is not proof the server refused, so the same id is kept for
        // a retry.
        else -> {
            // Clearing sending lets the user try again.
            _draft.update { it?.copy(sending = false) }
            _message.value = result.messageFor()
        }
    }
}

/** The check-in request for [draft], under the wire names of [CheckInRequest]. */
internal fun AppViewModel.buildCheckInRequest(draft: CheckInDraft, fix: LocationFix): CheckInRequest {
    // Without a proximity field in the study's check-in settings, no distance is worked out and
    // the request carries null.
    val proximityField = draft.form.study.definition.checkIn.proximity?.field
    return CheckInRequest(
        id = draft.id,
        study = draft.form.study.definition.study,
        definitionVersion = draft.version,
        dataRevision = draft.dataRevision,
        fields = draft.form.wireFields(draft.values, formNow()),
        startedAt = clock.read(),
        location = apiJson.encodeToJsonElement<LocationFix>(fix),
        proximityMeters = proximityField
            ?.let { draft.form.distanceToChosen(it, draft.values, draft.here) },
        flags = emptyList(),
        photosPlanned = draft.photos.size,
    )
}
