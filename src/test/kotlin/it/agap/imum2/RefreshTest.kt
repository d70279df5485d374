/*
 * Checks the app's quota refreshes against a local GreenMail IMAP server, through the model, the
 * screen, the log and notifications. Each test saves rows with startWith and starts a refresh from
 * the drawer, a row, the timer or the view model. It then waits in waitRefreshEnd before
 * asserting. assertQuotaFromServer reads the expected quotas back from GreenMail, so they are
 * never hard-coded.
 */
package it.agap.imum2

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import it.agap.imum2.model.Mailbox
import it.agap.imum2.viewmodel.MainViewModel
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.ImapStandIn

class RefreshTest : AppTestBase() {
    /**
     * The server is built with each test instance and stopped after each test, so every test
     * method gets its own server on a free port with freshly filled users.
     */
    private val imap = ImapStandIn().start()

    @After
    fun stopImap() = imap.stop()

    private fun box(user: String, port: Int = imap.port, timeout: Int = 5) =
        Mailbox(host = "127.0.0.1", port = port, user = user, password = "$user-pw", useSsl = false, timeoutSeconds = timeout)

    private fun startWith(vararg boxes: Mailbox) {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        boxes.forEach { model.saveMailbox(it) }
        model.clearSelection()
        compose.waitForIdle()
    }

    private fun assertQuotaFromServer(mb: Mailbox) {
        val q = imap.quota(mb.user)
        val shown = model.mailboxes.first { it.id == mb.id }
        assertEquals(q.usage, shown.kbUsed)
        assertEquals(q.limit, shown.kbMax)
        // The percentage is computed in Long and then truncated. For example, usage 905 of limit
        // 1000 gives 90500 / 1000 = 90.
        assertEquals((q.usage * 100 / q.limit).toInt(), shown.quotaPercent)
    }

    private fun waitRefreshEnd() = compose.waitUntil(15_000) { !model.isRefreshing }

    @Test
    fun drawerRefreshFillsQuotasAlertsOverThresholdAndMarksErrors() {
        // This binds a free port and closes it at once, so carol's row points where nothing
        // listens and her read should fail.
        val closedPort = ServerSocket(0).use { it.localPort }
        val alice = box("alice")
        val bob = box("bob")
        val down = box("carol", closedPort)
        startWith(alice, bob, down)

        compose.onNodeWithContentDescription("Refresh").performClick()
        waitRefreshEnd()

        assertQuotaFromServer(alice)
        assertQuotaFromServer(bob)
        assertEquals(mapOf(down.id to true), model.errorIds.toMap())
        compose.onNodeWithText("Ready").assertIsDisplayed()
        compose.onNodeWithText("Last update: ", substring = true).assertIsDisplayed()
        // Only bob is over the 80 % threshold.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        val pct = model.mailboxes.first { it.id == bob.id }.quotaPercent
        assertEquals(listOf("Quota $pct% – bob@127.0.0.1"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test
    fun rowRefreshUpdatesOnlyThatRow() {
        val alice = box("alice")
        val bob = box("bob")
        startWith(alice, bob)

        model.refreshSingle(bob.id)
        waitRefreshEnd()

        assertQuotaFromServer(bob)
        // A kbMax of zero means alice's row was never filled from the server.
        assertEquals(0L, model.mailboxes.first { it.id == alice.id }.kbMax)
    }

    /** Alice is deleted and bob edited while [refresh] still waits for the server. */
    private fun refreshWhileEditing(refresh: MainViewModel.(Mailbox) -> Unit) {
        val alice = box("alice")
        val bob = box("bob")
        startWith(alice, bob)
        val vm = model
        // Starts the given refresh for bob on vm and, without waiting, deletes alice and saves an
        // edited bob, so both changes land while the server round trip is still running.
        vm.refresh(bob)
        vm.deleteMailbox(alice.id)
        val edited = bob.copy(webmail = "https://mail.example.org")
        vm.saveMailbox(edited)
        waitRefreshEnd()

        val q = imap.quota("bob")
        // The single expected row proves the refresh wrote into the current list: alice stays
        // deleted, the webmail edit survives, and only kbUsed and kbMax come from the server.
        assertEquals(listOf(edited.copy(kbUsed = q.usage, kbMax = q.limit)), vm.mailboxes.toList())
        assertTrue(vm.errorIds.isEmpty())
    }

    @Test
    fun timerRefreshKeepsDeletesAndEditsMadeMeanwhile() = refreshWhileEditing { refreshAll() }

    @Test
    fun rowRefreshKeepsDeletesAndEditsMadeMeanwhile() = refreshWhileEditing { refreshSingle(it.id) }

    @Test
    fun stopEndsARunningRefresh() {
        // Takes the connection and never greets, so the first account hangs until its timeout.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // The timeout is shortened to 2 s so the hanging read ends soon. Both rows log in as alice
        // and differ only in port.
        val hanging = box("alice", silent.localPort, timeout = 2)
        val alice = box("alice")
        startWith(hanging, alice)

        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitUntil(5_000) { model.statusText == "Updating 1/2…" }
        model.stopRefresh()
        compose.waitForIdle()

        assertFalse(model.isRefreshing)
        compose.onNodeWithText("Ready").assertIsDisplayed()
        // The log line is awaited separately because it may be written after isRefreshing has
        // already turned false.
        compose.waitUntil(10_000) { model.logLines.any { it.endsWith("Refresh cancelled") } }
        // The run ended there: the second account was never read.
        assertEquals(0L, model.mailboxes.first { it.id == alice.id }.kbMax)
        silent.close()
    }

    @Test
    fun timerRefreshesEveryIntervalOfFifteenMinutesOrMore() {
        startWith(box("alice"))
        fun refreshes() = model.logLines.count { it.contains("Refresh all started") }

        model.updateSettings(model.settings.copy(refreshIntervalMinutes = 10))
        // Advances Robolectric's clock by 30 simulated minutes and runs every task that falls due.
        // A 10-minute interval must schedule nothing.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES)
        assertEquals(0, refreshes())

        model.updateSettings(model.settings.copy(refreshIntervalMinutes = 15))
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES)
        assertEquals(1, refreshes())
        waitRefreshEnd()
        // A positive kbMax shows the timer run really read alice's quota.
        assertTrue(model.mailboxes[0].kbMax > 0)
    }
}
