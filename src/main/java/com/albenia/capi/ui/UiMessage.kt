package com.albenia.capi.ui

/**
 * A message to show: a string resource and its format arguments. The view model
 * names it; the screen resolves it in the language the device is set to.
 */
data class UiMessage(
    val text: Int,
    val args: List<Any> = emptyList(),
    val isError: Boolean = false,
)
