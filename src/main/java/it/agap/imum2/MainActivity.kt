/*
 * Hosts the app's whole Compose UI in one activity, with MainApp applying the theme and
 * MainAppContent reading every piece of screen state from MainViewModel and sending each user
 * action back to it. Dialogs appear only while their model or local flags are true, and the export
 * and import launchers stream JSON between a user-chosen document and the model. The three pages
 * sit in a pager that looks endless, kept in step with model.currentPage in both directions: the
 * drawer writes the model and the pager follows, while a settled swipe writes back to the model.
 */
package it.agap.imum2

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import it.agap.imum2.ui.components.AppDrawer
import it.agap.imum2.ui.components.StatusBar
import it.agap.imum2.ui.dialogs.EditMailboxDialog
import it.agap.imum2.ui.screens.InfoScreen
import it.agap.imum2.ui.screens.MailboxesScreen
import it.agap.imum2.ui.screens.SettingsScreen
import it.agap.imum2.ui.screens.UpdateCheckDialog
import it.agap.imum2.ui.screens.UpdateResultDialog
import it.agap.imum2.ui.theme.Itagapmum2Theme
import it.agap.imum2.viewmodel.MainViewModel
import it.agap.imum2.viewmodel.Page
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Only enables edge-to-edge drawing and installs the Compose content; all state lives in the
 * MainViewModel that MainApp obtains.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so MainApp must handle insets.
        enableEdgeToEdge()
        setContent {
            MainApp()
        }
    }
}

/**
 * Main composable entry point for the IMUM2 application.
 *
 * Sets up the theme and delegates to [MainAppContent] which contains
 * all state management, drawer navigation, and page rendering.
 */
@Composable
fun MainApp(model: MainViewModel = viewModel()) {
    // The dark theme flag is read from the model's settings on each composition, so the drawer's
    // theme toggle takes effect through this call.
    Itagapmum2Theme(darkTheme = model.settings.darkTheme) {
        MainAppContent(model)
    }
}

@Composable
private fun MainAppContent(model: MainViewModel) {
    val activity = LocalActivity.current
    val context = LocalContext.current
    // versionName can be null, in which case "1.0" is shown; the value feeds both the drawer and
    // the Info screen, and the package lookup repeats on every recomposition.
    val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"

    // Permission launcher for POST_NOTIFICATIONS (API 33+)
    val notifPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        model.log(if (granted) "Notification permission granted" else "Notification permission denied")
    }

    // Keyed on Unit, so this runs once when the content enters composition. Below API 33 no
    // runtime permission is requested, and on API 33+ the request is made only if the permission
    // is not already granted; the result is only logged. The startup update check passes false,
    // while the Info screen's button passes true.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Auto-check for updates on startup
        model.checkForUpdate(false)
    }

    // ── SAF launchers for export/import ──────────────────────────────────
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) {
            // A null uri means the user cancelled the picker. If the resolver returns no stream,
            // nothing is exported and no message is shown; use closes the stream once exportData
            // returns.
            context.contentResolver.openOutputStream(uri)?.use { os ->
                model.exportData(os)
            }
        }
    }

    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // Mirrors the export path: a cancelled picker or a null stream skips the import
            // silently, and the stream is closed after importData returns.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                model.importData(inputStream)
            }
        }
    }

    // ── Import confirmation dialog ────────────────────────────────────────
    var showImportDialog by remember { mutableStateOf(false) }
    // Held with plain remember, so these flags are lost if the activity is recreated.
    var showNoAccountsExportMsg by remember { mutableStateOf(false) }
    // Reached only when Import is pressed while accounts already exist. Confirming closes the
    // dialog first and then opens the picker, filtered to JSON but also accepting any type.
    if (showImportDialog) {
        AlertDialog(
            onDismissRequest = { showImportDialog = false },
            confirmButton = {
                TextButton(onClick = { showImportDialog = false; importLauncher.launch(arrayOf("application/json", "*/*")) }) { Text("Import") }
            },
            dismissButton = {
                TextButton(onClick = { showImportDialog = false }) { Text("Cancel") }
            },
            title = { Text("Import") },
            text = { Text("Import accounts from file?") },
        )
    }

    // ── No accounts toast ─────────────────────────────────
    if (showNoAccountsExportMsg) {
        // Shows the toast once and clears the flag, which drops this effect from composition, so a
        // later press that sets the flag again re-enters it and shows the toast again.
        LaunchedEffect(Unit) {
            Toast.makeText(context, "No accounts to export", Toast.LENGTH_SHORT).show()
            showNoAccountsExportMsg = false
        }
    }

    // ── Update check dialog ──────────────────────────────────────────────
    UpdateCheckDialog(
        info = model.updateInfo,
        onDismiss = { model.dismissUpdateDialog() },
        log = { model.log(it) }
    )

    // ── Update result dialog ─────────────────────────────────────────────
    if (model.showUpdateResultDialog) {
        // Visible while the model flag is true; dismissing writes false straight to the model
        // property rather than calling a model method.
        UpdateResultDialog(
            siteVersion = model.lastUpdateSiteVersion,
            isNew = model.lastUpdateIsNew,
            errorMessage = model.lastUpdateError,
            onDismiss = { model.showUpdateResultDialog = false },
            log = { model.log(it) }
        )
    }

    // ── EditMailboxDialog ────────────────────────────────────────────────
    if (model.showEditDialog) {
        // The dialog reads OAuth flow and connection-test state from the model and holds none of
        // its own; the test callback forwards its eight arguments to the model unchanged and in
        // the same order.
        EditMailboxDialog(
            editingMailbox = model.editingMailbox,
            currentSettings = model.settings,
            oauthFlowState = model.oauthFlowState,
            oauthFlowProvider = model.oauthFlowProvider,
            oauthRefreshToken = model.oauthRefreshToken,
            isTestingConnection = model.isTestingConnection,
            testConnectionResult = model.testConnectionResult,
            onSave = { model.saveMailbox(it) },
            onDismiss = { model.dismissEditDialog() },
            oauthStart = { model.startOAuth(it) },
            oauthCancel = { model.cancelOAuth() },
            oauthReset = { model.resetOAuth() },
            onTestConnection = { host, port, user, pass, ssl, timeoutSec, proto, oauthToken ->
                model.testConnection(host, port, user, pass, ssl, timeoutSec, proto, oauthToken)
            },
            onCancelTest = { model.cancelTest() }
        )
    }

    // This order fixes the index of each page: the pager and the dots both map an index to a page
    // with modulo 3. With a page count of Int.MAX_VALUE and a start of 3000, a multiple of 3, plus
    // the page's index, the pager can be swiped either way for a long time; for example, index
    // 3001 is SETTINGS. coerceAtLeast(0) falls back to MAILBOXES if currentPage is not in the
    // list.
    val pages = listOf(Page.MAILBOXES, Page.SETTINGS, Page.INFO)

    // ── State ──────────────────────────────────────────────────────────────
    val pagerState = rememberPagerState(
        initialPage = pages.indexOf(model.currentPage).coerceAtLeast(0) + 3000,
        pageCount = { Int.MAX_VALUE }
    )

    // Sync pager <-> currentPage
    LaunchedEffect(model.currentPage) {
        // Forward direction: a model change, such as a drawer tap, scrolls to the target inside
        // the current block of three. For example, from index 3005 (INFO) to MAILBOXES gives 3005
        // / 3 * 3 + 0 = 3003, so the animation passes back through SETTINGS at 3004.
        val currentPageName = pages[pagerState.currentPage % pages.size]
        if (currentPageName != model.currentPage) {
            pagerState.animateScrollToPage((pagerState.currentPage / pages.size) * pages.size + pages.indexOf(model.currentPage))
        }
    }
    // This is the reverse direction: a swipe writes back to the model. The guard skips writes when
    // the value is already equal.
    // It follows the settled page: a drawer jump from INFO to MAILBOXES passes SETTINGS on its way,
    // and writing that back would stop the jump there.
    LaunchedEffect(pagerState.settledPage) {
        // For example, a settled index of 3004 gives 3004 % 3 = 1, which is SETTINGS.
        val settledPageName = pages[pagerState.settledPage % pages.size]
        if (model.currentPage != settledPageName) model.currentPage = settledPageName
    }

    // ── Main UI ────────────────────────────────────────────────────────────
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Weight 1f gives this row all the height left above the status bar, and the system-bar
        // insets are applied here because the activity draws edge-to-edge.
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .windowInsetsPadding(WindowInsets.systemBars),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // ── Drawer ─────────────────────────────
            AppDrawer(
                expanded = model.drawerExpanded,
                appVersion = appVersion,
                currentPage = model.currentPage,
                onToggle = { model.drawerExpanded = !model.drawerExpanded },
                onNavigate = { model.currentPage = it },
                onRefresh = { model.refreshSelected() },
                onAdd = { model.addMailbox() },
                onDelete = { model.deleteSelected() },
                onEdit = { model.editSelected() },
                onQuit = { activity?.finish() },
                hasSelection = model.selectedIds.isNotEmpty(),
                isRefreshing = model.isRefreshing,
                isDarkTheme = model.settings.darkTheme,
                onToggleTheme = {
                    // AppSettings is immutable (data class); create a new instance with toggled darkTheme
                    model.updateSettings(model.settings.copy(darkTheme = !model.settings.darkTheme))
                }
            )

            // A 1dp vertical divider between the drawer and the content column.
            Box(modifier = Modifier.fillMaxHeight().width(1.dp).background(MaterialTheme.colorScheme.outlineVariant))

            // ── Content area ──────────────────────────────────────────────
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().background(MaterialTheme.colorScheme.background)
            ) {
                // Weight 1f lets the pager take the height that remains above the row of indicator
                // dots.
                Box(modifier = Modifier.weight(1f)) {
                    HorizontalPager(
                        state = pagerState, modifier = Modifier.fillMaxSize()
                    ) { pageIndex ->
                        when (pages[pageIndex % pages.size]) {
                            // Each composition of this page re-sorts the mailboxes and copies the
                            // selected ids into a new list.
                            Page.MAILBOXES -> MailboxesScreen(
                                mailboxes = model.sortedMailboxes(),
                                errorIds = model.errorIds,
                                isRefreshing = model.isRefreshing,
                                selectedIds = model.selectedIds.toList(),
                                sortColumn = model.sortColumn,
                                sortOrder = model.sortOrder,
                                onSort = { model.toggleSort(it) },
                                onStopRefresh = { model.stopRefresh() },
                                onRefreshSingle = { model.refreshSingle(it) },
                                onEdit = { model.editMailbox(it) },
                                onDelete = { model.deleteMailbox(it) },
                                onToggleSelect = { model.toggleSelection(it) },
                                onRefresh = { model.refreshSelected() }
                            )
                            // Import asks for confirmation only when accounts already exist, and
                            // otherwise opens the picker directly. Export with no accounts only
                            // raises the toast flag; otherwise it suggests a file name stamped
                            // yyyyMMdd_HHmmss, formatted with Locale.US so the digits stay ASCII.
                            Page.SETTINGS -> SettingsScreen(
                                settings = model.settings,
                                onSettingsChanged = { model.updateSettings(it) },
                                onImport = { if (model.hasAccounts()) showImportDialog = true else importLauncher.launch(arrayOf("application/json", "*/*")) },
                                onExport = { if (!model.hasAccounts()) showNoAccountsExportMsg = true else exportLauncher.launch("imum2_export_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.json") }
                            )
                            // The log toggle writes model.showLog directly, and the manual update
                            // check passes true.
                            Page.INFO -> InfoScreen(
                                version = appVersion,
                                showLog = model.showLog,
                                onToggleLog = { model.showLog = it },
                                logLines = model.logLines,
                                onCheckUpdate = { model.checkForUpdate(true) },
                                isCheckingUpdate = model.isUpdateCheckInProgress
                            )
                        }
                    }
                }

                // Page indicator dots
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // The highlight follows model.currentPage, not the pager's position, so during
                    // a swipe it moves only after the page settles and is written back. If
                    // currentPage is not in the list, indexOf returns -1 and no dot is
                    // highlighted.
                    pages.forEachIndexed { index, _ ->
                        val isSelected = index == pages.indexOf(model.currentPage)
                        val dotColor = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                        // The current page's dot is 8dp in the primary color, and the others are
                        // 6dp in the outline color.
                        Box(
                            modifier = Modifier.padding(horizontal = 3.dp).size(if (isSelected) 8.dp else 6.dp)
                                .background(dotColor, MaterialTheme.shapes.small)
                        )
                    }
                }
            }
        }

        // Status bar
        StatusBar(statusText = model.statusText, secondaryText = model.statusSecondary)
    }
}
