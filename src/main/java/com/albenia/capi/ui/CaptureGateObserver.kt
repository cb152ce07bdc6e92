package com.albenia.capi.ui

import com.albenia.capi.R
import com.albenia.capi.capture.CaptureGate
import com.albenia.capi.ui.camera.CameraSessionState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CaptureGateObserver(private val model: AppViewModel) : FlowCollector<CaptureGate.State> {
    /**
     * Only a closed gate with the camera open acts. Later closed states find the camera already
     * closed, so the message posts once.
     */
    override suspend fun emit(value: CaptureGate.State) {
        // When the gate closes while the camera is open, close the
        // camera session and tell the user.
        if (model._session.value.isCameraOpen && !value.isOpen) {
            model._session.update { it.copy(isCameraOpen = false) }
            model._message.value = UiMessage(R.string.camera_closed_by_gate, isError = true)
        }
    }
}
