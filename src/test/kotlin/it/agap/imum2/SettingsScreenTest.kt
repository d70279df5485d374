/*
 * Exercises the settings screen through Compose: stepper buttons, password protection, and export
 * and import of the mailbox file. Tests seed rows before start, and restart proves a value was
 * stored rather than only held in the model. pick answers the file pickers by handing the app an
 * activity result for the request it last started, so the app reads or writes a real file in the
 * cache directory.
 */
package it.agap.imum2

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import it.agap.imum2.model.Mailbox
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

class SettingsScreenTest : AppTestBase() {

    private fun openSettings() {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitForIdle()
    }

    /** Answers the document picker the app started, as the user picking [file] would. */
    private fun pick(file: File) {
        // Takes the activity the app started for a result and replies RESULT_OK with a file URI.
        // If no such request was made, the lookup gives null and the test fails.
        scenario.onActivity {
            val shadow = shadowOf(it)
            val request = shadow.nextStartedActivityForResult
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForIdle()
    }

    private fun importFile(file: File) {
        compose.onNodeWithText("Import mailboxes file").performClick()
        compose.onNodeWithText("Import accounts from file?").assertExists()
        // Several nodes can carry exactly the text Import. filterToOne keeps the single clickable
        // one and fails unless exactly one matches.
        compose.onAllNodesWithText("Import").filterToOne(hasClickAction()).performClick()
        pick(file)
    }

    @Test
    fun intervalAndThresholdAreSavedAndRestartTimer() {
        seed(Mailbox(host = "h", user = "u", password = "p"))
        start()
        openSettings()
        compose.onAllNodesWithText("\u2212")[0].performClick()
        // One click on each of the first two buttons with this text. The 25 and 75 expected below
        // are the interval and threshold that result.
        compose.onAllNodesWithText("\u2212")[1].performClick()
        assertTrue(model.logLines.any { it.contains("Timer started: every 25 min") })
        // restart must read both values back from storage.
        restart()
        assertEquals(listOf(25, 75), listOf(model.settings.refreshIntervalMinutes, model.settings.occupationThreshold))
    }

    @Test
    fun protectionAsksGeneralPasswordBeforeShowingStoredOne() {
        seed(Mailbox(id = "m1", host = "h", user = "u", password = "stored-pw"))
        start()
        openSettings()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("Nuova password").performTextInput("abc")
        compose.onNodeWithText("Conferma password").performTextInput("abd")
        // The mismatching confirmation keeps Crea disabled until it is replaced with the matching
        // text.
        compose.onNodeWithText("Crea").assertIsNotEnabled()
        compose.onNodeWithText("Conferma password").performTextReplacement("abc")
        compose.onNodeWithText("Crea").performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        assertTrue(model.settings.passwordProtectionEnabled)

        restart()
        openEdit("m1")
        compose.onNodeWithContentDescription("Show password").performClick()
        // Biometrics ask first; leaving the prompt falls back to the general password.
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel")
        compose.waitForIdle()
        compose.onNodeWithText("Password generale").performTextInput("wrong")
        compose.onNodeWithText("Conferma").performClick()
        // A wrong general password must leave the stored password hidden.
        compose.onNodeWithText("stored-pw").assertDoesNotExist()
        compose.onNodeWithText("Password generale").performTextReplacement("abc")
        compose.onNodeWithText("Conferma").performClick()
        compose.onNodeWithText("stored-pw").assertExists()
    }

    @Test
    fun exportWithNoAccountsShowsToast() {
        start()
        openSettings()
        compose.onNodeWithText("Export mailboxes file").performClick()
        compose.waitForIdle()
        assertEquals("No accounts to export", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exportThenImportReplacesAccountsAndBrokenFileKeepsThem() {
        seed(Mailbox(host = "a.example", user = "ua", password = "pa-secret"),
            Mailbox(host = "b.example", user = "ub", password = "pb-secret"))
        start()
        openSettings()
        compose.onNodeWithText("Export mailboxes file").performClick()
        // pick answers the app's save request with this file, so the export is written there.
        val file = File(context.cacheDir, "export.json")
        pick(file)
        val json = file.readText()
        assertTrue(json.contains("a.example") && json.contains("b.example"))
        // Only the passwords contain "secret", so this checks that passwords are left out of the
        // file.
        assertFalse(json.contains("secret"))

        scenario.close()
        // A third account is seeded so the import below must replace the list, not merge into it.
        seed(Mailbox(host = "c.example", user = "uc", password = "pc"))
        start()
        openSettings()
        importFile(file)
        assertEquals(listOf("a.example", "b.example"), model.mailboxes.map { it.host })

        importFile(File(context.cacheDir, "broken.json").apply { writeText("{ not json") })
        // Unparsable JSON must leave the accounts from the previous import untouched.
        assertEquals(listOf("a.example", "b.example"), model.mailboxes.map { it.host })
    }
}
