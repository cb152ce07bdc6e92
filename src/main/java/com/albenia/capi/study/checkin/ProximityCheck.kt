/*
 * Results of checking the current location against the chosen row's place and a radius in metres.
 */
package com.albenia.capi.study.checkin

interface ProximityCheck {
    data object NotApplicable : ProximityCheck

    /**
     * A distance exactly equal to the radius counts as Within.
     */
    data class Within(val distanceMeters: Double, val radiusMeters: Double) : ProximityCheck
    data class TooFar(val distanceMeters: Double, val radiusMeters: Double) : ProximityCheck
    data object NoFix : ProximityCheck
}
