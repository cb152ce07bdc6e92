/*
 * Holds either a location fix or a string code explaining why none exists.
 */
package com.albenia.capi.capture

internal sealed interface LocationResult {
    data class Fix(val fix: LocationFix) : LocationResult

    data class Unavailable(val code: String) : LocationResult
}
