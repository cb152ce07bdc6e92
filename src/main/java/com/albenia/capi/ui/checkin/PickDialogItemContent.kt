/*
 * Draws one row of a lazy pick list from its index: an optional group header, a clickable column
 * with the choice label and optional distance, then a divider. Tapping the row runs a remembered
 * PickChoiceAction, which passes that row's choice to onPick. The row's choice is read from items,
 * while the header test reads the previous entry's group from shown, so the index must be valid in
 * items and, above zero, one less must be valid in shown.
 */
package com.albenia.capi.ui.checkin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.albenia.capi.R
import com.albenia.capi.study.checkin.Choice

internal class PickDialogItemContent(
    private val items: List<Choice>,
    private val shown: List<Choice>,
    private val onPick: (Choice) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val choice = items[index]
        val g = choice.group
        // Group header is shown only where the group differs from the previous entry.
        if (g != null && (index == 0 || shown[index - 1].group != g)
        ) {
            Text(
                text = g,
                modifier = Modifier.padding(
                    top = 12.dp, bottom = 4.dp
                ),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // Keyed on onPick and choice, so the same action object is reused across recompositions
        // until either changes, which keeps the clickable handler stable.
        val onClick: () -> Unit = remember(onPick, choice) {
            PickChoiceAction(onPick, choice)
        }
        Column(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(
                horizontal = 4.dp,
                vertical = 12.dp
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = choice.label,
                style = MaterialTheme.typography.bodyLarge,
            )
            val d = choice.distanceMeters
            // Without a distance, the row shows only the label.
            if (d != null) {
                Text(
                    text = stringResource(
                        R.string.checkin_distance,
                        d.toInt()
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The divider follows every row, the last one included.
        HorizontalDivider()
    }

}
