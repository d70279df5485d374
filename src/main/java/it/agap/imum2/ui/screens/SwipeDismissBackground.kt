/*
 * Draws the background revealed behind a swiped row: a colored fill holding one white icon. The
 * color and icon size follow the target value and animate between states. The icon and its side
 * follow the drag direction, so they change as soon as dragging starts, while the color and size
 * change only when the target value does.
 */
package it.agap.imum2.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import it.agap.imum2.ui.theme.statusGreen
import it.agap.imum2.ui.theme.statusRed

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RowScope.SwipeDismissBackground(dismissState: SwipeToDismissBoxState) {
    val direction = dismissState.dismissDirection

    // Gray while no dismissal is targeted, green for start-to-end, red for end-to-start, with the
    // change faded in rather than jumping.
    val color by animateColorAsState(
        when (dismissState.targetValue) {
            SwipeToDismissBoxValue.Settled -> Color.LightGray
            SwipeToDismissBoxValue.StartToEnd -> statusGreen
            SwipeToDismissBoxValue.EndToStart -> statusRed
        }
    )
    // The icon sits at the edge the row is dragged away from, and a settled row puts it at the
    // start.
    val alignment = when (direction) {
        SwipeToDismissBoxValue.StartToEnd -> Alignment.CenterStart
        SwipeToDismissBoxValue.EndToStart -> Alignment.CenterEnd
        SwipeToDismissBoxValue.Settled -> Alignment.CenterStart
    }
    // Refresh for start-to-end, delete for end-to-start, and info only when no direction is set.
    val icon = when (direction) {
        SwipeToDismissBoxValue.StartToEnd -> Icons.Default.Refresh
        SwipeToDismissBoxValue.Settled -> Icons.Default.Info
        SwipeToDismissBoxValue.EndToStart -> Icons.Default.Delete
    }
    // The icon grows from 0.7f to full size once a dismissal is targeted.
    val scale by animateFloatAsState(
        if (dismissState.targetValue == SwipeToDismissBoxValue.Settled) 0.7f else 1f
    )

    Box(
        Modifier
            .fillMaxSize()
            .background(color)
            .padding(horizontal = 20.dp),
        contentAlignment = alignment
    ) {
        // A null content description gives the icon no accessibility text.
        Icon(icon, null, Modifier.scale(scale), tint = Color.White)
    }
}
