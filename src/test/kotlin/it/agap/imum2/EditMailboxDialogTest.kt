/*
 * Drives the mailbox edit dialog inside the running app. It covers adding a mailbox with
 * validation, editing an existing account, and the connection test against a GreenMail IMAP
 * server, a socket that never answers and a closed port. Two AppTestBase extensions prepare the
 * cases: seed writes the data file before start so the app loads it, and openEdit selects a
 * mailbox in the view model and then opens the dialog from the drawer. Assertions read both the
 * view model and the saved JSON file.
 */
package it.agap.imum2

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import it.agap.imum2.data.AppData
import it.agap.imum2.data.AppDataStore
import it.agap.imum2.data.CryptoUtils
import it.agap.imum2.model.AppSettings
import it.agap.imum2.model.Mailbox
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Writes the data file as a former run of the app would have left it. */
fun AppTestBase.seed(vararg accounts: Mailbox, settings: AppSettings = AppSettings()) =
    AppDataStore(context).save(AppData(settings, accounts.toList()))

/** Selects the mailbox and opens the dialog through the drawer's Edit. */
fun AppTestBase.openEdit(id: String) {
    // Drawer Edit works on the current selection, so the mailbox is selected before the click.
    model.selectSingle(id)
    compose.onNodeWithContentDescription("Edit").performClick()
}

class EditMailboxDialogTest : AppTestBase() {

    @Test
    fun addValidatesThenSavesWithEncodedPassword() {
        start()
        compose.onNodeWithContentDescription("Add").performClick()
        // hasSetTextAction narrows the match to the editable field, leaving out other nodes that
        // also show the word User.
        compose.onNode(hasText("User") and hasSetTextAction()).performTextInput("alice")
        compose.onNodeWithText("Password").performTextInput("s3cret-pw")
        compose.onNodeWithText("OK").performClick()
        // A missing host keeps the dialog open with an error and saves nothing, which the empty
        // list confirms.
        compose.onNodeWithText("Host is required", useUnmergedTree = true).assertIsDisplayed()
        assertTrue(model.mailboxes.isEmpty())

        compose.onNode(hasText("Host") and hasSetTextAction()).performTextInput("imap.example.org")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("imap.example.org").assertIsDisplayed()
        val saved = model.mailboxes.single()
        // The port was never typed, so 993 is the value the new account gets without input.
        assertEquals(listOf("imap.example.org", "alice", "993"), listOf(saved.host, saved.user, "${saved.port}"))
        val json = dataFile.readText()
        // The file must contain the CryptoUtils.encrypt form of the password and must not contain
        // the typed text anywhere.
        assertTrue(json.contains(CryptoUtils.encrypt("s3cret-pw")))
        assertFalse(json.contains("s3cret-pw"))
    }

    @Test
    fun editChangesPortAndKeepsQuota() {
        // kbUsed and kbMax are seeded so the test can check that changing the port leaves the id
        // and quota fields as they were.
        seed(Mailbox(id = "m1", host = "h", user = "u", password = "p", kbUsed = 500, kbMax = 1000))
        start()
        openEdit("m1")
        compose.onNodeWithText("Port").performTextReplacement("143")
        compose.onNodeWithText("OK").performClick()
        val mb = model.mailboxes.single()
        assertEquals(listOf("m1", "143", "500", "1000"), listOf(mb.id, "${mb.port}", "${mb.kbUsed}", "${mb.kbMax}"))
    }

    @Test
    fun testConnectionReportsSuccessErrorAndStops() {
        // Opening and at once closing a ServerSocket on port 0 gives a free port number for
        // GreenMail to bind.
        val port = ServerSocket(0).use { it.localPort }
        val greenMail = GreenMail(ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_IMAP))
        greenMail.start()
        greenMail.setUser("u@localhost", "u", "pw")
        // Stays open until the finally block, so a connection succeeds but no IMAP greeting
        // arrives, and the test keeps running until Stop.
        val silent = ServerSocket(0) // accepts, never greets
        // Closed at once, so connections to this port are refused and the test ends with an error.
        val closedPort = ServerSocket(0).use { it.localPort }
        try {
            // useSsl = false because the GreenMail setup here uses plain PROTOCOL_IMAP.
            seed(Mailbox(id = "m1", host = "127.0.0.1", port = port, user = "u", password = "pw", useSsl = false))
            start()
            openEdit("m1")
            fun runTest(onPort: Int) {
                compose.onNodeWithText("Port").performTextReplacement("$onPort")
                compose.onNodeWithText("Test").performScrollTo().performClick()
                compose.onNodeWithText("Connection test").assertIsDisplayed()
            }
            fun expectResult(text: String) {
                // Waits up to 15 seconds for the view model to finish. onLast then picks the
                // result dialog's OK rather than the edit dialog's OK.
                compose.waitUntil(15_000) { !model.isTestingConnection }
                compose.onNodeWithText(text, substring = true).assertIsDisplayed()
                compose.onAllNodesWithText("OK").onLast().performClick()
                compose.onNodeWithText("Connection test").assertDoesNotExist()
            }
            runTest(port)
            expectResult("Connection successful to 127.0.0.1:$port")
            runTest(closedPort)
            expectResult("Error: ")
            runTest(silent.localPort)
            // No result is awaited here: Stop must close the test dialog and clear
            // isTestingConnection while the silent socket still holds the connection.
            compose.onNodeWithText("Stop").performClick()
            compose.onNodeWithText("Connection test").assertDoesNotExist()
            assertFalse(model.isTestingConnection)
        } finally {
            // The socket and the server are released even when an assertion fails, so their ports
            // do not stay bound.
            silent.close()
            greenMail.stop()
        }
    }
}
