/*
 * Starts the real activity and checks three things. Drawer navigation must switch currentPage. The
 * theme toggle must be written to the data file and read back after a restart. A data file cut in
 * half must be logged as a load failure and copied to imum2_data_unreadable.json before the next
 * save replaces it.
 */
package it.agap.imum2

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import it.agap.imum2.model.Mailbox
import it.agap.imum2.viewmodel.Page
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTestBase() {

    @Test
    fun startShowsDrawerPagesAndStatus() {
        start()
        compose.onNodeWithText("Ready").assertIsDisplayed()
        compose.onNodeWithContentDescription("Drawer").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.waitForIdle()
        assertEquals(Page.SETTINGS, model.currentPage)
        compose.onNodeWithText("Info").performClick()
        compose.waitForIdle()
        assertEquals(Page.INFO, model.currentPage)
        compose.onNodeWithText("Check update").assertIsDisplayed()
        compose.onNodeWithText("Mailboxes").performClick()
        compose.waitForIdle()
        assertEquals(Page.MAILBOXES, model.currentPage)
    }

    @Test
    fun themeToggleIsSaved() {
        start()
        compose.onNodeWithContentDescription("Toggle theme").performClick()
        compose.waitForIdle()
        assertTrue(dataFile.readText().contains("\"darkTheme\": true"))
        // restart drops the activity and view model, so darkTheme can only come back from the
        // file.
        restart()
        assertTrue(model.settings.darkTheme)
    }

    @Test
    fun aDataFileCutShortIsKeptAsideBeforeTheNextSave() {
        seed(Mailbox(host = "imap.example.org", user = "alice"))
        // Keeping half of the text leaves JSON that cannot be parsed, so loading must fail.
        val cut = dataFile.readText().let { it.take(it.length / 2) }
        dataFile.writeText(cut)
        start()
        // The toggle forces a save; by then the unreadable copy must hold exactly the cut text.
        compose.onNodeWithContentDescription("Toggle theme").performClick()
        compose.waitForIdle()
        assertTrue(model.logLines.any { it.contains("Load failed") })
        assertEquals(cut, File(dataFile.parentFile, "imum2_data_unreadable.json").readText())
    }
}
