/*
 * Draws a vertical sidebar whose width switches between 56 dp and 200 dp on the `expanded` flag,
 * with text labels and the version line shown only when expanded. AppDrawer keeps no state of its
 * own. The caller owns the expanded flag, current page, selection, refresh and theme flags, and it
 * receives every click through the callbacks. Each entry (theme switch, three pages, four actions,
 * quit) becomes a DrawerItem that DrawerRow renders. DrawerRow picks colors from the selected and
 * enabled flags and attaches a click handler only when enabled. Icons come from small helpers over
 * drawerIcon that fix their size at 20 dp.
 */
package it.agap.imum2.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.agap.imum2.viewmodel.Page

/**
 * Icon-only collapsed drawer (56 dp wide) that expands to 200 dp on toggle click.
 * Renders a lightweight Material 3 sidebar as a Column with a toggle button and items.
 */
@Composable
fun AppDrawer(
    expanded: Boolean,
    appVersion: String,
    currentPage: Page,
    onToggle: () -> Unit,
    onNavigate: (Page) -> Unit,
    onRefresh: () -> Unit,
    onAdd: () -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit,
    onQuit: () -> Unit,
    hasSelection: Boolean,
    isRefreshing: Boolean,
    isDarkTheme: Boolean,
    onToggleTheme: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Width is the only layout value that changes with `expanded`; the labels simply stop being
    // composed when collapsed. verticalScroll keeps every row reachable when the window is shorter
    // than the list.
    Column(
        modifier = modifier
            .width(if (expanded) 200.dp else 56.dp)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .verticalScroll(rememberScrollState())
            .animateContentSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Toggle button
        IconButton(
            onClick = onToggle,
            modifier = Modifier.padding(4.dp),
        ) {
            // The toggle stays visible in both widths, so a collapsed drawer can always be
            // reopened. It only calls onToggle; the caller must flip `expanded` for anything to
            // change.
            toggleIcon()
        }

        // Version / brand
        if (expanded) {
            // Shown only when expanded, as "MuM" followed by a space and appVersion exactly as
            // passed in.
            Text(
                text = "MuM $appVersion",
                style = MaterialTheme.typography.titleSmall.copy(
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 16.sp,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }

        // Divider
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )

        // Theme toggle (same style as Page items — no persistent background)
        DrawerRow(
            item = DrawerItem(
                label = if (isDarkTheme) "Light theme" else "Dark theme",
                icon = {
                    Icon(
                        if (isDarkTheme) Icons.Default.LightMode else Icons.Default.DarkMode,
                        contentDescription = "Toggle theme",
                        modifier = Modifier.size(20.dp),
                    )
                },
                onClick = onToggleTheme,
            ),
            expanded = expanded,
            selected = false,
            enabled = true,
        )

        // The three page rows follow. Each is marked selected when its page equals currentPage, so
        // at most one is highlighted, and none if currentPage is another Page value.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )

        // Navigation items
        val pageItems = listOf(
            DrawerItem("Mailboxes", { mailboxesIcon() }, true, Page.MAILBOXES, { onNavigate(Page.MAILBOXES) }),
            DrawerItem("Settings", { settingsIcon() }, true, Page.SETTINGS, { onNavigate(Page.SETTINGS) }),
            DrawerItem("Info", { infoIcon() }, true, Page.INFO, { onNavigate(Page.INFO) }),
        )

        // Action items
        val actionItems = listOf(
            DrawerItem("Refresh", { refreshIcon() }, onClick = onRefresh),
            DrawerItem("Add", { addIcon() }, onClick = onAdd),
            DrawerItem("Delete", { deleteIcon() }, onClick = onDelete),
            DrawerItem("Edit", { editIcon() }, onClick = onEdit),
        )

        // Page items
        pageItems.forEach { item ->
            DrawerRow(item = item, expanded = expanded, selected = item.page == currentPage, enabled = true)
        }

        // Divider
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )

        // Action items
        actionItems.forEach { item ->
            val enabled = when (item.label) {
                "Refresh" -> !isRefreshing
                "Edit", "Delete" -> hasSelection
                else -> true
            }
            // Enablement is chosen by matching the label text. Refresh is disabled while
            // isRefreshing, Edit and Delete need hasSelection, and Add falls to the else branch
            // and is always enabled. Renaming a label in actionItems without updating this `when`
            // leaves that action always enabled.
            DrawerRow(item = item, expanded = expanded, selected = false, enabled = enabled)
        }

        // Divider
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )

        // Quit
        DrawerRow(
            item = DrawerItem("Quit", { quitIcon() }, onClick = onQuit),
            expanded = expanded,
            selected = false,
            enabled = true,
        )

        // Flexible spacer — keeps content top-aligned but absorbs extra height
        Spacer(Modifier.weight(1f))

        // Bottom margin
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Renders one 40 dp high row: a 20 dp icon slot and, when expanded, the label. A disabled row gets
 * no click handler at all, so taps on it do nothing rather than calling onClick.
 */
@Composable
private fun DrawerRow(
    item: DrawerItem,
    expanded: Boolean,
    selected: Boolean,
    enabled: Boolean,
) {
    // Unselected rows are transparent, so the drawer's surfaceVariant background shows through
    // them.
    val containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
    // Branch order sets precedence: disabled is tested first. A row that is both selected and
    // disabled would keep the primaryContainer background but get outline-colored content.
    val contentColor = when {
        !enabled -> MaterialTheme.colorScheme.outline
        selected -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    // Modifier order matters here. The background comes before the click handler, and padding is
    // applied after it. As a result, both the fill and the touch/ripple area span the full row
    // width, including the 12 dp side insets.
    val rowBase = Modifier
        .fillMaxWidth()
        .height(40.dp)
        .background(containerColor)
        .let { m -> if (enabled) m.clickable { item.onClick() } else m }
        .padding(horizontal = 12.dp)

    Row(
        modifier = rowBase,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
            // Icon picks up its default tint from LocalContentColor. Providing contentColor here
            // tints each item's icon to match its label and enabled state.
            CompositionLocalProvider(LocalContentColor provides contentColor) {
                // A fixed 20 dp slot puts every label at the same horizontal offset, whatever the
                // icon lambda draws.
                Box(modifier = Modifier.size(20.dp)) { item.icon() }

                // Collapsed rows show only the icon: 12 dp inset plus 20 dp icon is 32 dp, which
                // fits inside the 56 dp drawer.
                if (expanded) {
                    Spacer(Modifier.width(12.dp))
                    // Expanded, the label gets roughly 200 − 24 (side padding) − 20 (icon) − 12
                    // (spacer) = 144 dp before the single line is cut with an ellipsis.
                    Text(
                        text = item.label,
                        style = MaterialTheme.typography.bodyMedium,
                        color = contentColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
    }
}

/**
 * One drawer entry: page entries carry their [page] (the row is highlighted while it is shown),
 * actions only their [onClick].
 */
private data class DrawerItem(
    val label: String,
    val icon: @Composable () -> Unit,
    val isPage: Boolean = false,
    val page: Page? = null,
    val onClick: () -> Unit,
)

/**
 * Shared by every helper below so all drawer icons have one size and carry a contentDescription
 * for accessibility services.
 */
@Composable
private fun drawerIcon(image: ImageVector, description: String) {
    /**
     * The size matches DrawerRow's 20 dp icon slot, so the Box neither clips nor stretches the
     * icon.
     */
    Icon(image, contentDescription = description, modifier = Modifier.size(20.dp))
}

/**
 * This icon sits in an IconButton rather than a DrawerRow, so it does not get DrawerRow's
 * selected/disabled tint. The theme icon is built inline in AppDrawer instead of here because its
 * image switches with isDarkTheme.
 */
@Composable private fun toggleIcon() = drawerIcon(Icons.Default.Menu, "Drawer")
@Composable private fun mailboxesIcon() = drawerIcon(Icons.Default.Email, "Mailboxes")
@Composable private fun settingsIcon() = drawerIcon(Icons.Default.Settings, "Settings")
@Composable private fun infoIcon() = drawerIcon(Icons.Default.Info, "Info")
@Composable private fun refreshIcon() = drawerIcon(Icons.Default.Refresh, "Refresh")
@Composable private fun addIcon() = drawerIcon(Icons.Default.Add, "Add")
@Composable private fun deleteIcon() = drawerIcon(Icons.Default.Delete, "Delete")
@Composable private fun editIcon() = drawerIcon(Icons.Default.Edit, "Edit")
/**
 * The auto-mirrored variant flips horizontally in right-to-left layouts, so the exit arrow points
 * toward the reading-direction edge.
 */
@Composable private fun quitIcon() = drawerIcon(Icons.AutoMirrored.Filled.ExitToApp, "Quit")
