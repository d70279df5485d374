/*
 * Checks the Info page: the log view, the update check against an HttpsStandIn site whose version
 * can be raised between checks, the failure when that site is stopped, and rotation of the log
 * file. The site starts with each test instance. siteUp stops the After hook from stopping it a
 * second time when a test has already done so.
 */
package it.agap.imum2

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.HttpsStandIn

class InfoUpdateTest : AppTestBase() {
    private val site = HttpsStandIn("0.9").start()
    private var siteUp = true

    @After
    fun stopSite() { if (siteUp) site.stop() }

    private fun openInfo() {
        // Notification permission is granted before start, so the app starts with it already
        // allowed.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        // The quiet check at start (one start in nine) logs its own lines and holds the button.
        compose.waitUntil(10_000) { !model.isUpdateCheckInProgress }
        compose.onNodeWithContentDescription("Drawer").performClick()
        compose.onNodeWithText("Info").performClick()
        compose.waitForIdle()
    }

    private fun checkUpdate() {
        compose.onNodeWithText("Check update").performClick()
        // Waits at most 10 seconds until the result dialog is up and the check has finished.
        compose.waitUntil(10_000) { model.showUpdateResultDialog && !model.isUpdateCheckInProgress }
    }

    @Test
    fun checkUpdateWithLowerThenHigherSiteVersion() {
        openInfo()
        // onNode needs a single match, so this flips the page's only toggleable node; the newest
        // log line must then be on screen.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText(model.logLines.last()).assertIsDisplayed()

        checkUpdate()
        compose.onNodeWithText("No update available").assertIsDisplayed()
        compose.onNodeWithText("(site: 0.9)", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Ok").performClick()

        // With the site at 9.9, the same check reports an update, and its Aggiorna button starts a
        // VIEW intent for the site's page.
        site.version = "9.9"
        checkUpdate()
        compose.onNode(hasText("Aggiorna") and hasAnyAncestor(hasAnyDescendant(hasText("Update available")))).performClick()
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://apps.vendor.example/", opened.dataString)
    }

    @Test
    fun checkUpdateFailsWithTheSiteDown() {
        // Stopped before start, so even the quiet check at start finds no site.
        site.stop()
        siteUp = false
        openInfo()
        checkUpdate()
        compose.onNodeWithText("Update check failed").assertIsDisplayed()
    }

    @Test
    fun logFileRotatesPast64Kb() {
        openInfo()
        val logs = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "imum2/logs")
        repeat(700) { model.log("line $it " + "x".repeat(90)) }
        assertTrue(File(logs, "imum2_log_0.txt").length() <= 64 * 1024)
        assertTrue(File(logs, "imum2_log_1.txt").readText().contains("line 699 "))
    }
}
