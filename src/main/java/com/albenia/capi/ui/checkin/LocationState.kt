package com.albenia.capi.ui.checkin

import com.albenia.capi.capture.LocationResult

/** Location state of a check-in: still reading, or done with a [LocationResult]. */
internal sealed interface LocationState {
    /**
     * Location reading still in progress; no result exists yet.
     */
    data object Reading : LocationState

    data class Done(val result: LocationResult) : LocationState
}
