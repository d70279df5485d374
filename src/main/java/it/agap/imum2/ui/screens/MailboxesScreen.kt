/*
 * Renders the mailbox table: a sortable header, one row per mailbox inside a pull-to-refresh list,
 * a Stop button while refreshing, and a delete confirmation. Header cells and row cells share
 * columnWeights, so the columns line up. Sorting, refreshing, editing, selecting and deleting are
 * all reported to the caller through callbacks. The pending delete id is held here as state and
 * passed down to the rows; while it is not empty the confirmation dialog is open, and on confirm
 * it hands the id to onDelete.
 */
package it.agap.imum2.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.agap.imum2.model.Mailbox
import it.agap.imum2.model.QuotaStatus
import it.agap.imum2.ui.theme.statusGreen
import it.agap.imum2.ui.theme.statusGrey
import it.agap.imum2.ui.theme.statusOrange
import it.agap.imum2.ui.theme.statusRed
import it.agap.imum2.viewmodel.SortColumn
import it.agap.imum2.viewmodel.SortOrder

/**
 * Header label and width share of each column, in SortColumn order; the rows use the same widths.
 */
private val columnLabels = listOf("St", "%", "Host", "Used", "Max", "User")
/**
 * Index 0 is the status column, and indexes 1 to 5 match the row's values list. The header reads
 * both lists by SortColumn ordinal, so each list needs at least as many entries as SortColumn has.
 */
private val columnWeights = listOf(0.6f, 0.9f, 1.4f, 1.6f, 1.6f, 1.3f)

/**
 * The sortable header, the rows (pull down to refresh), the Stop button while refreshing, and the
 * delete confirmation that a row opens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailboxesScreen(
    mailboxes: List<Mailbox>,
    errorIds: Map<String, Boolean>,
    isRefreshing: Boolean,
    selectedIds: List<String>,
    sortColumn: SortColumn,
    sortOrder: SortOrder,
    onSort: (SortColumn) -> Unit,
    onStopRefresh: () -> Unit,
    onRefreshSingle: (String) -> Unit,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
    onToggleSelect: (String) -> Unit,
    onRefresh: () -> Unit,
) {
    // An empty id means none.
    val refreshId = remember { mutableStateOf("") }
    // Set to a mailbox id to open the delete confirmation below; every way out of that dialog
    // clears it back to "".
    val deleteConfirmId = remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize()) {
        // Shown only while a refresh runs, aligned to the right end above the header.
        if (isRefreshing) {
            OutlinedButton(
                onClick = onStopRefresh,
                modifier = Modifier.align(Alignment.End).padding(4.dp),
                content = ComposableSingletons_MailboxesScreen.stopButtonContent
            )
        }
        // The 32.dp end padding matches the width of the menu button at the end of each row, so
        // header cells line up with row cells.
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(start = 4.dp, end = 32.dp)
        ) {
            // Each header cell reports its column to onSort. Only the current sort column carries
            // an arrow, ▲ for ASC and ▼ otherwise.
            SortColumn.entries.forEach { column ->
                Row(Modifier.weight(columnWeights[column.ordinal]).clickable { onSort(column) }.padding(vertical = 8.dp)) {
                    Text(columnLabels[column.ordinal], style = MaterialTheme.typography.labelMedium, maxLines = 1)
                    if (column == sortColumn) {
                        Text(if (sortOrder == SortOrder.ASC) "▲" else "▼", style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
        // weight(1f) gives the list the height left under the header and the Stop button.
        PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefresh, modifier = Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by mailbox id, so per-row state such as an open menu follows its
                // mailbox when sorting reorders the list. LazyColumn rejects duplicate keys, so
                // ids must be unique.
                items(mailboxes.size, key = { mailboxes[it].id }) { index ->
                    MailboxItemContent(
                        index, mailboxes, errorIds, selectedIds, onRefreshSingle, refreshId,
                        deleteConfirmId, isRefreshing, onEdit, onToggleSelect
                    )
                }
            }
        }
    }

    // The confirm button reads the id into onDelete before clearing it, and any other exit clears
    // it without deleting.
    if (deleteConfirmId.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { deleteConfirmId.value = "" },
            title = ComposableSingletons_MailboxesScreen.deleteDialogTitle,
            text = ComposableSingletons_MailboxesScreen.deleteDialogText,
            confirmButton = {
                TextButton(
                    onClick = { onDelete(deleteConfirmId.value); deleteConfirmId.value = "" },
                    content = ComposableSingletons_MailboxesScreen.deleteDialogConfirmText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { deleteConfirmId.value = "" },
                    content = ComposableSingletons_MailboxesScreen.deleteDialogCancelText
                )
            }
        )
    }
}

/**
 * One mailbox: status colour (or the error mark), percent, host, used, max, user, and its menu.
 */
@Composable
fun MailboxRow(
    mailbox: Mailbox,
    hasError: Boolean,
    isSelected: Boolean,
    isActionsEnabled: Boolean,
    onEdit: () -> Unit,
    onRefresh: () -> Unit,
    onDelete: () -> Unit,
    onToggleSelection: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    // Maps each quota status to its colour, with UNKNOWN shown in grey.
    val statusColor = when (mailbox.quotaStatus) {
        QuotaStatus.OK -> statusGreen
        QuotaStatus.WARNING -> statusOrange
        QuotaStatus.CRITICAL -> statusRed
        QuotaStatus.UNKNOWN -> statusGrey
    }
    // The order follows columnLabels after the status column, so value i uses weight i + 1.
    val values = listOf(mailbox.percentFormatted, mailbox.host, mailbox.usedFormatted, mailbox.maxFormatted, mailbox.user)

    Row(
        Modifier.fillMaxWidth()
            .background(if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
            .clickable(onClick = onToggleSelection)
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The error mark replaces the status dot, whatever the quota status.
        Box(Modifier.weight(columnWeights[0])) {
            if (hasError) Icon(Icons.Default.Warning, contentDescription = "Error", tint = statusRed, modifier = Modifier.size(16.dp))
            else Box(Modifier.size(12.dp).background(statusColor, CircleShape))
        }
        values.forEachIndexed { i, value ->
            Text(
                value, modifier = Modifier.weight(columnWeights[i + 1]).padding(end = 2.dp), style = MaterialTheme.typography.labelSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // The Box anchors the dropdown menu to the button.
        Box {
            IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(32.dp), content = ComposableSingletons_MailboxesScreen.menuIcon)
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu before running its action, and all three are disabled
                // when isActionsEnabled is false. Delete here calls the onDelete passed in by the
                // caller, so any confirmation depends on that callback.
                DropdownMenuItem(
                    text = ComposableSingletons_MailboxesScreen.refreshMenuText, leadingIcon = ComposableSingletons_MailboxesScreen.refreshMenuIcon,
                    onClick = { menuOpen = false; onRefresh() }, enabled = isActionsEnabled
                )
                DropdownMenuItem(
                    text = ComposableSingletons_MailboxesScreen.editMenuText, leadingIcon = ComposableSingletons_MailboxesScreen.editMenuIcon,
                    onClick = { menuOpen = false; onEdit() }, enabled = isActionsEnabled
                )
                DropdownMenuItem(
                    text = ComposableSingletons_MailboxesScreen.deleteMenuText, leadingIcon = ComposableSingletons_MailboxesScreen.deleteMenuIcon,
                    onClick = { menuOpen = false; onDelete() }, enabled = isActionsEnabled
                )
            }
        }
    }
}
