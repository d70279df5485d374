/*
 * Draws a status strip: a 1 dp divider, then a 28 dp row with the primary status text at the left
 * and a smaller secondary text pushed to the right edge, styled from the current MaterialTheme.
 */
package it.agap.imum2.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Emits two sibling nodes, divider then row, so the caller's parent stacks them; the modifier
 * reaches only the row.
 */
@Composable
fun StatusBar(
    statusText: String,
    secondaryText: String,
    modifier: Modifier = Modifier,
) {
    // Thin divider line above the status bar
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(MaterialTheme.colorScheme.outlineVariant),
    )
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(28.dp)
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 8.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            statusText,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onBackground,
        )
        // The weighted spacer takes all width left over by the two texts, which pins the secondary
        // text to the right end.
        Spacer(Modifier.weight(1f))
        // Held to one line, so long text is cut off rather than growing past the fixed row height.
        Text(
            secondaryText,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}
