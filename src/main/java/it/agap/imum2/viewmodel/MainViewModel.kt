/*
 * Holds all screen state for the quota monitor as Compose snapshot state and drives it from
 * coroutines in viewModelScope. Accounts and settings are loaded from AppDataStore at construction
 * and written back after each change to the account list or settings, and around refreshes. A
 * refresh run sets isRefreshing, stops the refresh timer, hands a copy of the accounts to
 * RefreshManager and merges each returned quota into the live list by id. Its finally block then
 * clears the flag, saves and restarts the timer. The edit dialog, connection test, OAuth sign-in
 * and update check each keep their own state fields, and all but the update check keep their own
 * job, so each can be cancelled separately.
 */
package it.agap.imum2.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.agap.imum2.UpdateHelper
import it.agap.imum2.data.AppData
import it.agap.imum2.data.AppDataStore
import it.agap.imum2.data.FileLogger
import it.agap.imum2.imap.ImapClient
import it.agap.imum2.model.AppSettings
import it.agap.imum2.model.AuthMethod
import it.agap.imum2.model.Mailbox
import it.agap.imum2.model.OAuthProvider
import it.agap.imum2.model.VersionInfo
import it.agap.imum2.oauth.OAuthManager
import it.agap.imum2.service.NotificationHelper
import it.agap.imum2.service.RefreshManager
import it.agap.imum2.service.RefreshTimer
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * A getter, so each use calls getApplication(); the helpers below receive it once while the
     * class is being built.
     */
    private val ctx: Context get() = getApplication()
    private val dataStore = AppDataStore(ctx)
    val fileLogger = FileLogger(ctx)
    private val notificationHelper = NotificationHelper(ctx)
    private val oAuthManager = OAuthManager()
    private val refreshManager = RefreshManager(fileLogger, notificationHelper, oAuthManager)
    /**
     * Receives viewModelScope, the same scope the refresh, test and OAuth jobs run in.
     */
    private val refreshTimer = RefreshTimer(viewModelScope)

    var currentPage by mutableStateOf(Page.MAILBOXES)
    var drawerExpanded by mutableStateOf(false)

    /**
     * Live account list in the order accounts were loaded or added; sortedMailboxes returns a
     * sorted copy and leaves this list's order as it is.
     */
    val mailboxes = mutableStateListOf<Mailbox>()
    /**
     * Ids in the order they were selected. editSelected opens the first one, and refreshSelected
     * treats an empty list as all accounts.
     */
    val selectedIds = mutableStateListOf<String>()
    /**
     * Holds only true values: an id is present while its last refresh failed, and is removed on
     * success, on delete or on import.
     */
    val errorIds = mutableStateMapOf<String, Boolean>()

    var sortColumn by mutableStateOf(SortColumn.HOST)
    var sortOrder by mutableStateOf(SortOrder.ASC)

    /**
     * Guards the refresh entry points. refreshAll, refreshSelected, refreshSingle and the timer
     * callback all skip their work while it is true.
     */
    var isRefreshing by mutableStateOf(false)
    var statusText by mutableStateOf("Ready")
    var statusSecondary by mutableStateOf("")

    var settings by mutableStateOf(AppSettings())

    var showLog by mutableStateOf(false)
    val logLines = mutableStateListOf<String>()

    var showEditDialog by mutableStateOf(false)
    var editingMailbox by mutableStateOf<Mailbox?>(null)
    var isTestingConnection by mutableStateOf(false)
    var testConnectionResult by mutableStateOf<String?>(null)

    /**
     * Dialog state for OAuth: filled from the edited account by editMailbox and editSelected,
     * cleared by resetEditDialogState for a new account, and updated by startOAuth.
     */
    var oauthFlowState by mutableStateOf(OAuthFlowState.NONE)
    var oauthFlowProvider by mutableStateOf(OAuthProvider.NONE)
    var oauthRefreshToken by mutableStateOf("")

    /**
     * Set only when a check finds a newer version and cleared by dismissUpdateDialog; the
     * lastUpdate fields record the outcome of every check, new or not.
     */
    var updateInfo by mutableStateOf<VersionInfo?>(null)
    var isUpdateCheckInProgress by mutableStateOf(false)
    var lastUpdateSiteVersion by mutableStateOf<String?>(null)
    var lastUpdateIsNew by mutableStateOf<Boolean?>(null)
    var lastUpdateError by mutableStateOf<String?>(null)
    var showUpdateResultDialog by mutableStateOf(false)

    /**
     * The latest refresh job of any kind; newerRefreshRunning compares a finishing job against it
     * to tell whether a later run has replaced it.
     */
    private var refreshJob: Job? = null
    private var oauthJob: Job? = null
    private var testJob: Job? = null

    init {
        // Set before initialize, so the start and load messages already reach logLines.
        fileLogger.onNewLine = { line -> logLines.add(line) }
        initialize()
    }

    private fun initialize() {
        fileLogger.log("Application started")
        // A failed load keeps the default settings and an empty list; the timer then stays
        // stopped, because startTimer needs at least one account.
        try {
            val data = dataStore.load()
            settings = data.settings
            mailboxes.clear()
            mailboxes.addAll(data.accounts)
            fileLogger.log("Loaded ${data.accounts.size} account(s)")
        } catch (e: Exception) {
            fileLogger.log("Load failed: ${e.message}")
        }
        startTimer()
    }

    private fun startTimer() {
        val intervalMinutes = settings.refreshIntervalMinutes
        // Intervals under 15 minutes, or an empty account list, stop the timer instead: an
        // interval of 10 stops it, while 15 with one account starts it.
        if (intervalMinutes >= 15 && mailboxes.isNotEmpty()) {
            refreshTimer.start(intervalMinutes) {
                viewModelScope.launch {
                    // Skips the tick if any refresh is already running, and refreshAll checks the
                    // same flag again.
                    if (!isRefreshing) refreshAll()
                }
            }
            fileLogger.log("Timer started: every $intervalMinutes min")
        } else {
            refreshTimer.stop()
        }
    }

    fun updateSettings(newSettings: AppSettings) {
        val oldInterval = settings.refreshIntervalMinutes
        settings = newSettings
        saveData()
        // The timer is restarted only when the interval changes; other settings, such as the
        // threshold, are read at the next refresh.
        if (newSettings.refreshIntervalMinutes != oldInterval) {
            startTimer()
            fileLogger.log("Refresh interval → ${newSettings.refreshIntervalMinutes} min")
        }
    }

    fun toggleSort(col: SortColumn) {
        // The same column flips direction and a new column starts ascending. From HOST ascending,
        // toggleSort(HOST) gives HOST descending, and toggleSort(USER) then gives USER ascending.
        if (sortColumn == col) sortOrder = if (sortOrder == SortOrder.ASC) SortOrder.DESC else SortOrder.ASC
        else { sortColumn = col; sortOrder = SortOrder.ASC }
    }

    fun sortedMailboxes(): List<Mailbox> {
        val comparator: Comparator<Mailbox> = when (sortColumn) {
            // Sorts by the declaration order of the quota status enum.
            SortColumn.STATUS   -> compareBy { it.quotaStatus.ordinal }
            SortColumn.PERCENT  -> compareBy { it.quotaPercent }
            // Text columns ignore case, so "mail.b" sorts before "Mail.C".
            SortColumn.HOST     -> compareBy<Mailbox, String>(String.CASE_INSENSITIVE_ORDER) { it.host }
            SortColumn.USED     -> compareBy { it.kbUsed }
            SortColumn.MAX      -> compareBy { it.kbMax }
            SortColumn.USER     -> compareBy<Mailbox, String>(String.CASE_INSENSITIVE_ORDER) { it.user }
        }
        // Builds a new list on each call; the state list itself is never reordered here.
        return if (sortOrder == SortOrder.DESC) mailboxes.sortedWith(comparator.reversed())
               else mailboxes.sortedWith(comparator)
    }

    fun toggleSelection(id: String) {
        // A second call with the same id deselects it.
        if (selectedIds.contains(id)) selectedIds.remove(id) else selectedIds.add(id)
    }
    fun selectSingle(id: String) {
        selectedIds.clear()
        selectedIds.add(id)
    }
    fun clearSelection() { selectedIds.clear() }

    fun refreshAll() {
        // Does nothing when there are no accounts or while any refresh runs.
        if (isRefreshing || mailboxes.isEmpty()) return
        isRefreshing = true
        statusText = "Updating…"
        // The timer stays stopped for the whole run and is restarted by the finally block, so a
        // tick cannot start a second run in the meantime.
        refreshTimer.stop()
        fileLogger.log("Refresh all started (${mailboxes.size} accounts)")
        // Saves before starting, so edits made since the last save are written even if the run is
        // later cancelled.
        saveData()

        refreshJob = viewModelScope.launch {
            try {
                // RefreshManager works on a copy, so edits and deletes made during the run change
                // only the live list; results come back through applyRefreshed, matched by id.
                val snapshot = mailboxes.toList()
                // Progress reports a zero-based currentIndex, shown one-based: currentIndex 0 of
                // total 3 reads "Updating 1/3…".
                refreshManager.refreshAll(
                    snapshot,
                    settings.occupationThreshold,
                    { p ->
                        statusText = "Updating ${p.currentIndex + 1}/${p.total}…"
                        statusSecondary = p.message
                    },
                    { _, mb, err -> applyRefreshed(mb, err) }
                )
            } catch (e: CancellationException) {
                fileLogger.log("Refresh cancelled")
            } catch (e: Exception) {
                fileLogger.log("Refresh error: ${e.message}")
            } finally {
                // If the user stopped this run and started another before this cleanup ran, the
                // new run owns the flags, timer and status, so this cleanup is skipped.
                if (newerRefreshRunning()) return@launch
                isRefreshing = false
                statusText = "Ready"
                statusSecondary = "Last update: ${timestamp()}"
                saveData()
                startTimer()
                fileLogger.log("Refresh completed")
            }
        }
    }

    fun refreshSelected() {
        if (isRefreshing) return
        // An empty selection refreshes every account. Selected ids no longer in the list simply
        // match nothing, and if nothing matches, the call returns without starting a run.
        val selected = selectedIds.toSet()
        val toRefresh = if (selected.isEmpty()) mailboxes.toList()
                        else mailboxes.filter { it.id in selected }
        if (toRefresh.isEmpty()) return

        isRefreshing = true
        statusText = "Updating…"
        refreshTimer.stop()
        fileLogger.log(if (selected.isEmpty()) "Refresh all started (${toRefresh.size} accounts)"
                       else "Refresh selected started (${toRefresh.size} accounts)")
        saveData()

        refreshJob = viewModelScope.launch {
            try {
                refreshManager.refreshAll(
                    toRefresh,
                    settings.occupationThreshold,
                    { p ->
                        statusText = "Updating ${p.currentIndex + 1}/${p.total}…"
                        statusSecondary = p.message
                    },
                    { _, mb, err -> applyRefreshed(mb, err) }
                )
            } catch (e: CancellationException) {
                fileLogger.log("Refresh cancelled")
            } catch (e: Exception) {
                fileLogger.log("Refresh error: ${e.message}")
            } finally {
                if (newerRefreshRunning()) return@launch
                isRefreshing = false
                statusText = "Ready"
                statusSecondary = "Last update: ${timestamp()}"
                saveData()
                startTimer()
                fileLogger.log("Refresh completed")
            }
        }
    }

    /** Writes a refreshed quota to the account as it is now, so edits and deletes made meanwhile are kept. */
    private fun applyRefreshed(mb: Mailbox, err: Boolean) {
        val i = mailboxes.indexOfFirst { it.id == mb.id }
        if (i >= 0) { mailboxes[i] = mailboxes[i].copy(kbUsed = mb.kbUsed, kbMax = mb.kbMax); if (err) errorIds[mb.id] = true else errorIds.remove(mb.id) }
    }

    /** True in a stopped run's cleanup once a new run has begun: that run's state is left alone. */
    private fun CoroutineScope.newerRefreshRunning() =
        refreshJob !== coroutineContext[Job] && refreshJob?.isActive == true

    fun stopRefresh() {
        refreshManager.cancel()
        refreshJob?.cancel()
        // The flags are reset at once. The cancelled job's finally block still runs afterwards and,
        // unless a new run has begun by then, resets them again, saves and calls startTimer again.
        isRefreshing = false
        statusText = "Ready"
        fileLogger.log("Refresh stopped by user")
        startTimer()
    }

    fun refreshSingle(id: String) {
        if (isRefreshing) return
        // The timer callback sees isRefreshing and skips its tick while this single refresh runs.
        val index = mailboxes.indexOfFirst { it.id == id }
        if (index < 0) return
        val mb = mailboxes[index]
        isRefreshing = true
        statusText = "Refreshing ${mb.user}@${mb.host}…"
        fileLogger.log("Refresh single: ${mb.user}@${mb.host}")

        refreshJob = viewModelScope.launch {
            try {
                val accessToken = if (mb.authMethod == AuthMethod.OAUTH2 &&
                    mb.oauthProvider != OAuthProvider.NONE &&
                    mb.refreshToken.isNotEmpty()) {
                    // A failed token refresh throws, and is reported as this account's error.
                    oAuthManager.refreshAccessToken(mb.oauthProvider, mb.refreshToken).getOrThrow()
                } else null

                // The account captured before launch supplies the connection details, so edits
                // made during the request do not affect it.
                val result = ImapClient.getQuota(
                    mb.host, mb.port, mb.user, mb.password, mb.useSsl, mb.timeoutSeconds,
                    mb.authMethod, accessToken
                )
                if (result.success) {
                    // Copies only the two quota fields onto the live entry and clears any earlier
                    // error mark.
                    applyRefreshed(mb.copy(kbUsed = result.kbUsed, kbMax = result.kbMax), false)
                    fileLogger.log("Quota: ${result.kbUsed}/${result.kbMax} KB")
                    // A maximum of zero or less skips both the percentage and the alert.
                    if (result.kbMax > 0) {
                        // The percentage is truncated: 899 of 1000 KB gives 89, so a threshold of
                        // 90 shows no alert, while 900 KB gives 90 and alerts.
                        val pct = ((result.kbUsed.toDouble() / result.kbMax) * 100).toInt()
                        if (pct >= settings.occupationThreshold) {
                            notificationHelper.showQuotaAlert(mb.user, mb.host, pct, settings.occupationThreshold)
                        }
                    }
                } else {
                    // A failed quota query marks the account but leaves its stored figures
                    // unchanged.
                    errorIds[mb.id] = true
                    fileLogger.log("Error: ${result.error}")
                }
            } catch (e: CancellationException) {
                // user cancelled — nothing else to log
            } catch (e: Exception) {
                errorIds[mb.id] = true
                fileLogger.log("Error: ${e.message}")
            } finally {
                // This path only clears the flag, resets the status and saves; it neither restarts
                // the timer nor sets the last-update text.
                if (newerRefreshRunning()) return@launch
                isRefreshing = false
                statusText = "Ready"
                saveData()
            }
        }
    }

    fun addMailbox() {
        editingMailbox = null
        resetEditDialogState()
        showEditDialog = true
    }

    fun editSelected() {
        val target = selectedIds.firstOrNull() ?: return
        val mb = mailboxes.find { it.id == target } ?: return
        editingMailbox = mb
        // An OAuth2 account with a provider opens as already connected, with its stored refresh
        // token, so testConnection can trade that token for an access token without a new sign-in.
        oauthFlowState = if (mb.authMethod == AuthMethod.OAUTH2 && mb.oauthProvider != OAuthProvider.NONE)
            OAuthFlowState.CONNECTED else OAuthFlowState.NONE
        oauthFlowProvider = mb.oauthProvider
        oauthRefreshToken = mb.refreshToken
        isTestingConnection = false
        testConnectionResult = null
        showEditDialog = true
    }

    fun editMailbox(id: String) {
        val mb = mailboxes.find { it.id == id } ?: return
        editingMailbox = mb
        oauthFlowState = if (mb.authMethod == AuthMethod.OAUTH2 && mb.oauthProvider != OAuthProvider.NONE)
            OAuthFlowState.CONNECTED else OAuthFlowState.NONE
        oauthFlowProvider = mb.oauthProvider
        oauthRefreshToken = mb.refreshToken
        isTestingConnection = false
        testConnectionResult = null
        showEditDialog = true
    }

    fun deleteSelected() {
        if (selectedIds.isEmpty()) return
        val target = selectedIds.toSet()
        val count = mailboxes.count { it.id in target }
        // The count is taken before removal, because afterwards no matching ids remain.
        mailboxes.removeAll { it.id in target }
        target.forEach { errorIds.remove(it) }
        selectedIds.clear()
        saveData()
        fileLogger.log("Deleted $count mailbox(es)")
    }

    fun deleteMailbox(id: String) {
        val mb = mailboxes.find { it.id == id } ?: return
        mailboxes.remove(mb)
        errorIds.remove(id)
        selectedIds.remove(id)
        saveData()
        fileLogger.log("Deleted mailbox ${mb.user}")
    }

    fun saveMailbox(mailbox: Mailbox) {
        val idx = mailboxes.indexOfFirst { it.id == mailbox.id }
        if (idx >= 0) {
            val existing = mailboxes[idx]
            // An edit keeps the last known quota rather than the dialog's values, so saving does
            // not blank the figures before the next refresh.
            mailboxes[idx] = mailbox.copy(kbUsed = existing.kbUsed, kbMax = existing.kbMax)
            fileLogger.log("Updated ${mailbox.user}@${mailbox.host}")
        } else {
            mailboxes.add(mailbox)
            fileLogger.log("Added ${mailbox.user}@${mailbox.host}")
        }
        showEditDialog = false
        editingMailbox = null
        saveData()
        selectSingle(mailbox.id)
        // The first account was just added, so the timer that startTimer refused to run on an
        // empty list can start now.
        if (mailboxes.size == 1) startTimer()
    }

    fun dismissEditDialog() {
        showEditDialog = false
        editingMailbox = null
        // Also cancels any connection test and OAuth flow still running for the dialog.
        cancelTest()
        cancelOAuth()
    }

    private fun resetEditDialogState() {
        oauthFlowState = OAuthFlowState.NONE
        oauthFlowProvider = OAuthProvider.NONE
        oauthRefreshToken = ""
        isTestingConnection = false
        testConnectionResult = null
    }

    fun testConnection(host: String, port: Int, user: String, password: String, useSsl: Boolean,
                       timeoutSeconds: Int, authMethod: AuthMethod, accessToken: String?) {
        isTestingConnection = true
        testConnectionResult = null
        fileLogger.log("Testing $host:$port user=$user")
        testJob = viewModelScope.launch {
            try {
                // A signed-in account tests with an access token traded for its refresh token.
                val token = if (authMethod == AuthMethod.OAUTH2 && accessToken == null)
                    oAuthManager.refreshAccessToken(oauthFlowProvider, oauthRefreshToken).getOrThrow() else accessToken
                val r = ImapClient.testConnection(host, port, user, password, useSsl, timeoutSeconds, authMethod, token)
                // r is a Result: on success its value is the message shown in the dialog; on
                // failure the exception's message is shown with an "Error: " prefix.
                if (r.isSuccess) {
                    val msg = r.getOrNull()
                    testConnectionResult = msg
                    fileLogger.log("Test OK: $msg")
                } else {
                    val err = r.exceptionOrNull()?.message
                    testConnectionResult = "Error: $err"
                    fileLogger.log("Test FAIL: $err")
                }
            } catch (e: CancellationException) {
                testConnectionResult = "Test cancelled"
            } catch (e: Exception) {
                testConnectionResult = "Error: ${e.message}"
            } finally { isTestingConnection = false }
        }
    }

    fun cancelTest() {
        testJob?.cancel()
        isTestingConnection = false
        testConnectionResult = null
    }

    fun startOAuth(provider: OAuthProvider) {
        oauthFlowState = OAuthFlowState.IN_PROGRESS
        oauthFlowProvider = provider
        fileLogger.log("OAuth2 ${provider.name} flow started")
        oauthJob = viewModelScope.launch {
            try {
                // Passes the application context to the authorization flow. Only the refresh token
                // is kept, and refreshSingle and testConnection trade it for an access token when
                // they need one.
                val result = oAuthManager.authorize(ctx, provider)
                if (result.isSuccess) {
                    oauthRefreshToken = result.getOrThrow().refreshToken
                    oauthFlowState = OAuthFlowState.CONNECTED
                    fileLogger.log("OAuth2 ${provider.name} authorized")
                } else {
                    // A failure returns the dialog to not connected but keeps any earlier
                    // oauthRefreshToken.
                    oauthFlowState = OAuthFlowState.NONE
                    oauthFlowProvider = OAuthProvider.NONE
                    fileLogger.log("OAuth2 error: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: CancellationException) {
                oauthFlowState = OAuthFlowState.NONE
                oauthFlowProvider = OAuthProvider.NONE
            }
        }
    }

    fun cancelOAuth() {
        // Cancels both the manager's own flow and the coroutine waiting on it.
        oAuthManager.cancel()
        oauthJob?.cancel()
        oauthFlowState = OAuthFlowState.NONE
        oauthFlowProvider = OAuthProvider.NONE
    }

    /**
     * Unlike cancelOAuth, this also forgets the refresh token, and it cancels nothing.
     */
    fun resetOAuth() {
        oauthFlowState = OAuthFlowState.NONE
        oauthFlowProvider = OAuthProvider.NONE
        oauthRefreshToken = ""
    }

    fun hasAccounts(): Boolean = mailboxes.isNotEmpty()

    fun exportData(outputStream: OutputStream) {
        try {
            // A backup is made before an export as well as before an import.
            dataStore.createBackup()
            val data = AppData(settings, mailboxes.toList())
            dataStore.exportTo(outputStream, data)
            fileLogger.log("Exported ${mailboxes.size} account(s)")
        } catch (e: Exception) {
            fileLogger.log("Export error: ${e.message}")
        }
    }

    fun importData(inputStream: InputStream) {
        try {
            // The backup taken here is the one the failure path restores.
            dataStore.createBackup()
            val data = dataStore.importFrom(inputStream)
            settings = data.settings
            mailboxes.clear()
            mailboxes.addAll(data.accounts)
            // Old error marks and the selection refer to the replaced accounts, so both are
            // cleared.
            errorIds.clear()
            selectedIds.clear()
            saveData()
            startTimer()
            fileLogger.log("Imported ${data.accounts.size} account(s)")
        } catch (e: Exception) {
            fileLogger.log("Import failed: ${e.message} — restoring backup")
            // Restores the pre-import file and then reloads from it, so settings and the account
            // list in memory match the restored data.
            try {
                dataStore.restoreBackup()
                val data = dataStore.load()
                settings = data.settings
                mailboxes.clear()
                mailboxes.addAll(data.accounts)
                fileLogger.log("Backup restored")
            } catch (e2: Exception) {
                fileLogger.log("Restore also failed: ${e2.message}")
            }
        }
    }

    private fun saveData() {
        try {
            // Writes the whole state each time; a failure is only logged and leaves the in-memory
            // state as it is.
            dataStore.save(AppData(settings, mailboxes.toList()))
        } catch (e: Exception) {
            fileLogger.log("Save error: ${e.message}")
        }
    }

    fun checkForUpdate(force: Boolean = false) {
        viewModelScope.launch {
            // A forced check opens the log and, when done, the result dialog; an unforced one
            // shows a dialog only through updateInfo, when a newer version is found.
            if (force) showLog = true
            isUpdateCheckInProgress = true
            lastUpdateSiteVersion = null
            lastUpdateIsNew = null
            lastUpdateError = null
            // Progress messages go through log, so they also appear as the secondary status text.
            val result = UpdateHelper.runUpdateCheck(ctx, this@MainViewModel::log, force)
            if (result != null) {
                if (result.isNewVersion) {
                    updateInfo = result
                }
                lastUpdateSiteVersion = result.siteVersion
                lastUpdateIsNew = result.isNewVersion
                lastUpdateError = null
            } else {
                lastUpdateSiteVersion = null
                lastUpdateIsNew = null
                lastUpdateError = "Unable to retrieve version (check log for details)"
            }
            // The dialog reads the lastUpdate fields set just above, so it opens only after they
            // are filled.
            if (force) showUpdateResultDialog = true
            isUpdateCheckInProgress = false
        }
    }

    fun dismissUpdateDialog() { updateInfo = null }

    /**
     * Also passed to the update check as its logging callback.
     */
    fun log(msg: String) { fileLogger.log(msg); statusSecondary = msg }

    private fun timestamp(): String {
        // Local time of day for the "Last update" line, for example 14:05:09.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return sdf.format(Date())
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the timer and cancels each of the three jobs this class keeps.
        refreshTimer.stop()
        refreshJob?.cancel()
        testJob?.cancel()
        oauthJob?.cancel()
        fileLogger.log("Application closing")
    }
}
