package com.albenia.capi.ui.checkin

import com.albenia.capi.study.checkin.Choice

/**
 * Content-type lookup for the lazy list, giving null for every index.
 */
internal class PickDialogItemType(
    private val items: List<Choice>,
) : (Int) -> Any?{
    // Every item uses the default content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
