package com.albenia.capi.ui.home

/** State of the "check server" connectivity probe. */
sealed interface ServerCheck {
    data object Checking : ServerCheck

    data object NotConfigured : ServerCheck

    data class Reached(val atMillis: Long) : ServerCheck

    /**
     * status is nullable, so callers must handle a missing code.
     */
    data class ServerError(val status: Int?) : ServerCheck

    data object NoConnection : ServerCheck
}
