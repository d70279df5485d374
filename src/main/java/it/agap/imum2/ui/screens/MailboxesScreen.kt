package it.agap.imum2.ui.screens

import androidx.compose.runtime.Composable
import it.agap.imum2.model.Mailbox
import it.agap.imum2.viewmodel.SortColumn
import it.agap.imum2.viewmodel.SortOrder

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
    // PLACEHOLDER
}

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
    // PLACEHOLDER
}
