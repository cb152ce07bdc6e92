package com.albenia.capi.ui

/**
 * The screens the app can show.
 */
enum class Destination {
    /**
     * Declaration order sets each entry's ordinal, so reordering changes the ordinals.
     */
    STARTING,
    ACTIVATION,
    HOME,
    STUDY_LIST,
    CHECK_IN_FORM,
    CAMERA,
    PHOTO_SELECTION,
    CHECK_IN_RUNNING,
    INTERVIEW,
    DIAGNOSTICS,
}
