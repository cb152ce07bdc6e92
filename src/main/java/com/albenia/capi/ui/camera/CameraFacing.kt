package com.albenia.capi.ui.camera

/** Which physical camera to use. */
enum class CameraFacing {
    /**
     * Each value maps to CameraX's default back or front camera selector.
     */
    BACK,
    FRONT
}
