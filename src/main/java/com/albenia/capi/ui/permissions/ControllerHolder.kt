package com.albenia.capi.ui.permissions

/**
 * Lets the activity-result callback reach the controller that this very callback feeds.
 *
 * The controller needs the launcher (to request), and the launcher's callback needs the controller
 * (to refresh). Neither can be built first. So the callback holds a slot and the controller fills
 * it in right after it is built.
 */
internal class ControllerHolder {
    /**
     * Null until the controller is built; a result arriving before then triggers no refresh.
     */
    var controller: PermissionController? = null
}
