package com.albenia.capi.ui

import com.albenia.capi.data.DeviceRegistration

// Reads the registration's current token on each call.
internal class ApiTokenSource(private val registration: DeviceRegistration) : () -> String? {
    /**
     * Nothing is cached here, so a replaced token shows on the next call.
     */
    override fun invoke(): String? = registration.token()
}
