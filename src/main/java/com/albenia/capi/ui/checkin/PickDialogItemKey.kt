/*
 * Turns an index-and-choice key function into an index-only key lookup over items.
 */
package com.albenia.capi.ui.checkin

import com.albenia.capi.study.checkin.Choice

internal class PickDialogItemKey(
    private val key: (Int, Choice) -> Any,
    private val items: List<Choice>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
