/*
 * Suspends to fetch the view model's current device registration, or null.
 */
package com.albenia.capi.ui

import com.albenia.capi.data.Registration

internal class CurrentRegistration(private val model: AppViewModel) {
    suspend fun load(): Registration? =
        model.deviceRegistration.current()
}
