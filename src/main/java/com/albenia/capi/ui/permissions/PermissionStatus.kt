package com.albenia.capi.ui.permissions

/** What a single permission needs from the app right now. */
enum class PermissionStatus {
    /** The user has given it. */
    GRANTED,

    /** DENIED and the system still accepts a prompt (never asked, or a normal denial). */
    DENIED_CAN_ASK,

    /** DENIED and Android refuses to prompt again — only app settings can fix it. */
    DENIED_PERMANENTLY,
}
