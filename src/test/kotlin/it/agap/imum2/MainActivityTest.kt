package it.agap.imum2

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import it.agap.imum2.viewmodel.Page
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
        restart()
        assertTrue(model.settings.darkTheme)
    }
}
