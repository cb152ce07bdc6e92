package com.albenia.capi.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.forgetActivation() {
    // The stored registration is cleared before the in-memory state, so the screen changes only
    // afterwards.
    withContext(Dispatchers.IO) { deviceRegistration.clear() }
    _registration.value = null
    _message.value = null
    _destination.value = Destination.ACTIVATION
}
