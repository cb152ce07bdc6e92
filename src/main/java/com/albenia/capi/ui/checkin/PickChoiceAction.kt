/*
 * Binds one choice to a pick callback as a no-argument action.
 */
package com.albenia.capi.ui.checkin

import com.albenia.capi.study.checkin.Choice

internal class PickChoiceAction(
    private val onPick: (Choice) -> Unit,
    private val choice: Choice,
) : () -> Unit {
    override fun invoke() {
        onPick(choice)
    }
}
