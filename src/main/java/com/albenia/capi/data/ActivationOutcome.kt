/*
 * Lists the results Activation.activate can return; only Activated carries the saved registration,
 * and RateLimited carries an optional retry delay in seconds.
 */
package com.albenia.capi.data

/** What activation can come back with. */
sealed interface ActivationOutcome {
    data class Activated(val registration: Registration) : ActivationOutcome

    data object Failed : ActivationOutcome

    data object InvalidCode : ActivationOutcome

    data object NotConfigured : ActivationOutcome

    data object Offline : ActivationOutcome

    data object Outdated : ActivationOutcome

    data class RateLimited(val retryAfterSeconds: Long?) : ActivationOutcome
}
