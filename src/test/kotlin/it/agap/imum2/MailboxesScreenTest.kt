/*
 * Exercises the mailbox table: header sorting in both directions, row taps that build the
 * selection used by drawer Delete and Edit, the per-row menu with its delete confirmation, and
 * swipe-to-delete. Every test seeds the same three accounts. It reads the on-screen order back as
 * a string of host initials, so expected orders are written as strings such as acb.
 */
package it.agap.imum2

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import it.agap.imum2.model.Mailbox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MailboxesScreenTest : AppTestBase() {

    // Each column sorts these three in its own order (shown below by the first letter of the host).
    private fun seed() {
        seed(
            Mailbox(host = "a.example", user = "cid", kbUsed = 500, kbMax = 1000),
            Mailbox(host = "c.example", user = "ann", kbUsed = 200, kbMax = 2000),
            Mailbox(host = "b.example", user = "bob", kbUsed = 70, kbMax = 100),
        )
        start()
    }

    /**
     * Keeps the hosts that still have a node and orders them by that node's top edge, giving abc
     * for the seeded order. A deleted host simply drops out of the string.
     */
    private fun shown() = listOf("a", "b", "c").filter { compose.onAllNodes(hasText("$it.example")).fetchSemanticsNodes().isNotEmpty() }
        .sortedBy { compose.onNodeWithText("$it.example").fetchSemanticsNode().boundsInRoot.top }.joinToString("")

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /**
     * Finds the Menu icon whose parent row shows the host, then clicks the item in the menu it
     * opens.
     */
    private fun rowMenu(host: String, item: String) {
        compose.onNode(hasContentDescription("Menu") and hasParent(hasText(host))).performClick()
        click(item)
    }

    @Test
    fun headersSortEachColumnAndReverseOnSecondTap() {
        seed()
        assertEquals("abc", shown())
        // Worked example for %: a is 500/1000 = 50%, b 70/100 = 70% and c 200/2000 = 10%.
        // Ascending gives cab, and the second tap reverses it to bac. User sorts by ann, bob, cid,
        // which gives cba.
        val expected = listOf("St" to "acb bac", "%" to "cab bac", "Host" to "abc cba",
            "Used" to "bca acb", "Max" to "bac cab", "User" to "cba abc")
        for ((label, orders) in expected) {
            click(label)
            assertEquals(label, orders.substringBefore(' '), shown())
            // The active header must show an up arrow after the first tap and a down arrow after
            // the second.
            compose.onNode(hasText(label) and hasText("▲")).assertExists()
            click(label)
            assertEquals(label, orders.substringAfter(' '), shown())
            compose.onNode(hasText(label) and hasText("▼")).assertExists()
        }
    }

    @Test
    fun tappedRowsAreTheSelectionOfDrawerDeleteAndEdit() {
        seed()
        // The second tap on b takes it out again, leaving a and c selected.
        click("a.example"); click("b.example"); click("c.example"); click("b.example")
        assertEquals(setOf("a.example", "c.example"), model.selectedIds.map { id -> model.mailboxes.first { it.id == id }.host }.toSet())
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.waitForIdle()
        assertEquals("b", shown())
        // The removed hosts must be gone from the data file too, not only from the screen.
        assertFalse(dataFile.readText().contains("a.example") || dataFile.readText().contains("c.example"))
        // A tap on b makes it the selection that Edit then opens.
        click("b.example")
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.waitForIdle()
        assertTrue(model.showEditDialog)
        assertEquals("b.example", model.editingMailbox?.host)
    }

    @Test
    fun rowMenuEditsAndDeletesAfterConfirmation() {
        seed()
        rowMenu("c.example", "Modifica")
        assertTrue(model.showEditDialog)
        assertEquals("c.example", model.editingMailbox?.host)
        // Closed through the view model, so the next menu click reaches the table instead of the
        // dialog.
        model.dismissEditDialog()
        rowMenu("c.example", "Elimina")
        compose.onNodeWithText("Conferma eliminazione").assertExists()
        // Annulla closes the confirmation, and all three rows remain.
        click("Annulla")
        compose.onNodeWithText("Conferma eliminazione").assertDoesNotExist()
        assertEquals("abc", shown())
        rowMenu("c.example", "Elimina")
        // With the menu closed, Elimina now matches only the confirmation button.
        click("Elimina")
        assertEquals("ab", shown())
        assertFalse(dataFile.readText().contains("c.example"))
        assertTrue(dataFile.readText().contains("b.example"))
    }

    @Test
    fun swipeDeletesTheSwipedRowAfterAnEarlierDelete() {
        seed()
        rowMenu("a.example", "Elimina")
        click("Elimina")
        // After the first delete only b and c remain. Swiping the row that shows c.example must
        // delete c, which the checks on the screen and the file confirm.
        compose.onNodeWithText("c.example").performTouchInput { swipeLeft() }
        compose.waitForIdle()
        compose.onNodeWithText("Conferma eliminazione").assertExists()
        click("Elimina")
        assertEquals("b", shown())
        assertFalse(dataFile.readText().contains("c.example"))
        assertTrue(dataFile.readText().contains("b.example"))
    }
}
