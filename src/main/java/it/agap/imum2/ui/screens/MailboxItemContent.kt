/*
 * Draws one mailbox entry of a lazy list as a swipeable row followed by a divider. Swiping or
 * tapping an action never calls refresh or delete directly: it writes the mailbox id into
 * refreshId or deleteConfirmId, state shared by every row, where an empty string means no request.
 * Effects keyed on those values react in each row.
 */
package it.agap.imum2.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import it.agap.imum2.model.Mailbox

@Composable
fun LazyItemScope.MailboxItemContent(
    index: Int,
    items: List<Mailbox>,
    errorIds: Map<String, Boolean>,
    selectedIds: List<String>,
    onRefreshSingle: (String) -> Unit,
    refreshId: MutableState<String>,
    deleteConfirmId: MutableState<String>,
    isRefreshing: Boolean,
    onEditSingle: (String) -> Unit,
    onToggleSelection: (String) -> Unit
) {
    val mailbox = items[index]
    // A mailbox absent from errorIds counts as having no error.
    val hasError = errorIds[mailbox.id] == true
    val isSelected = mailbox.id in selectedIds

    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            when (value) {
                // Every row's refresh effect restarts on this change, but only the row whose id
                // matches acts.
                SwipeToDismissBoxValue.StartToEnd -> refreshId.value = mailbox.id
                SwipeToDismissBoxValue.EndToStart -> deleteConfirmId.value = mailbox.id
                SwipeToDismissBoxValue.Settled -> {}
            }
            // The swipe only triggers the action; the row is never dismissed.
            false
        }
    )

    // Clearing refreshId to "" after refreshing lets a second request for the same mailbox change
    // the value again and rerun this effect.
    LaunchedEffect(refreshId.value) {
        if (refreshId.value == mailbox.id) {
            onRefreshSingle(mailbox.id)
            dismissState.reset()
            refreshId.value = ""
        }
    }

    // This row does not handle deletion itself; once other code empties deleteConfirmId, the
    // swiped row is reset.
    LaunchedEffect(deleteConfirmId.value) {
        if (deleteConfirmId.value.isEmpty()) {
            dismissState.reset()
        }
    }

    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = { SwipeDismissBackground(dismissState) }
    ) {
        MailboxRow(
            mailbox = mailbox,
            hasError = hasError,
            isSelected = isSelected,
            isActionsEnabled = !isRefreshing,
            onEdit = { onEditSingle(mailbox.id) },
            onRefresh = { refreshId.value = mailbox.id },
            onDelete = { deleteConfirmId.value = mailbox.id },
            onToggleSelection = { onToggleSelection(mailbox.id) }
        )
    }

    HorizontalDivider(
        thickness = 1.dp,
        color = MaterialTheme.colorScheme.outlineVariant
    )
}
