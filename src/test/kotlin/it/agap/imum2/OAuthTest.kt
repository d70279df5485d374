/*
 * Runs OAuth sign-in from end to end. The app opens an authorization URL, the test fetches it as a
 * browser would, and the resulting 302 redirect is handed to OAuthRedirectActivity. The lambda
 * given to HttpsStandIn stores each value it receives as carol's password on ImapStandIn. The
 * first test follows a Google sign-in through connection test, save, refresh and edit. The second
 * checks that a forged state is refused and that Stop ends a sign-in in progress.
 */
package it.agap.imum2

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import com.google.gson.JsonParser
import it.agap.imum2.data.CryptoUtils
import it.agap.imum2.model.AuthMethod
import it.agap.imum2.model.OAuthProvider
import it.agap.imum2.viewmodel.OAuthFlowState
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.HttpsStandIn
import stubs.ImapStandIn

/** Signs in from the edit dialog that drawer Add opens. */
class OAuthTest : AppTestBase() {
    private val imap = ImapStandIn().start()
    /**
     * Every value passed to this lambda overwrites carol's password, so only the value issued last
     * matches it.
     */
    private val provider = HttpsStandIn("1.0") { imap.user("carol").password = it }.start()

    @After
    fun stopStandIns() {
        provider.stop()
        imap.stop()
    }

    /** Starts sign-in and returns the authorization URL the app opened in the browser. */
    private fun startSignIn(button: String): Uri {
        compose.onNodeWithText(button).performScrollTo().performClick()
        compose.waitForIdle()
        // The click must switch the flow to IN_PROGRESS and start a VIEW intent whose data is the
        // authorization URL.
        assertEquals(OAuthFlowState.IN_PROGRESS, model.oauthFlowState)
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        return opened.data!!
    }

    /** The browser: loads the sign-in page, which sends it to the app's redirect URI. */
    private fun browse(auth: Uri): Uri {
        val c = URL(auth.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header holding the app's redirect URI can be
        // read instead of being fetched.
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        return Uri.parse(c.getHeaderField("Location"))
    }

    private fun handBack(redirect: Uri) {
        // Building the activity with the VIEW intent delivers the code and state as the system
        // would. The wait ends when the flow leaves IN_PROGRESS, whatever the outcome.
        Robolectric.buildActivity(OAuthRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, redirect)).setup()
        compose.waitUntil(10_000) { model.oauthFlowState != OAuthFlowState.IN_PROGRESS }
    }

    private fun open() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        compose.onNodeWithContentDescription("Add").performClick()
    }

    /**
     * hasSetTextAction limits the match to the editable field with that label, and scrolling first
     * brings it into view.
     */
    private fun field(label: String, value: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(value)

    @Test
    fun googleSignInIsSavedAndRefreshLogsInWithXoauth2() {
        open()
        val auth = startSignIn("Google")
        assertEquals("accounts.google.com", auth.host)
        handBack(browse(auth))
        assertEquals(OAuthFlowState.CONNECTED, model.oauthFlowState)
        val token = model.oauthRefreshToken
        assertTrue(token.isNotEmpty())
        // A Google sign-in fills the host field with imap.gmail.com.
        compose.onNode(hasText("imap.gmail.com") and hasSetTextAction()).assertExists()

        // The account lives on the IMAP stand-in, not on Google's server.
        field("Host", "127.0.0.1")
        field("Port", "${imap.port}")
        field("User", "carol")
        // The dialog's only toggleable node is switched here, which leaves useSsl false, as the
        // final check on the edited mailbox shows.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // Test trades the refresh token for an access token, as a refresh does.
        compose.onNodeWithText("Test").performScrollTo().performClick()
        compose.waitUntil(15_000) { !model.isTestingConnection }
        compose.onNodeWithText("Connection successful to 127.0.0.1:${imap.port}").assertExists()
        // Two OK buttons exist at this point: this one is inside the Connection test dialog, and
        // the next click saves the account.
        compose.onNode(hasText("OK") and hasAnyAncestor(hasAnyDescendant(hasText("Connection test")))).performClick()
        compose.onNodeWithText("OK").performClick()
        val carol = model.mailboxes.single()
        assertEquals(listOf(AuthMethod.OAUTH2, OAuthProvider.GOOGLE, token), listOf(carol.authMethod, carol.oauthProvider, carol.refreshToken))
        val saved = JsonParser.parseString(dataFile.readText()).asJsonObject["accounts"].asJsonArray[0].asJsonObject
        assertEquals("oauth2", saved["authMethod"].asString)
        assertEquals("google", saved["oauthProvider"].asString)
        // The saved refresh token must equal the CryptoUtils.encrypt form of the token held by the
        // view model.
        assertEquals(CryptoUtils.encrypt(token), saved["refreshToken"].asString)

        // The server takes only the newest access token: the refresh must fetch a fresh one.
        val firstAccess = imap.user("carol").password
        // The password on the IMAP side changes only if the refresh obtained a new access token,
        // which the next assertion checks.
        model.refreshSelected()
        compose.waitUntil(15_000) { !model.isRefreshing }
        assertNotEquals(firstAccess, imap.user("carol").password)
        assertFalse(model.errorIds.containsKey(carol.id))
        // Usage and limit reported by the IMAP server must land in kbUsed and kbMax unchanged.
        assertEquals(imap.quota("carol").usage, model.mailboxes.single().kbUsed)
        assertEquals(imap.quota("carol").limit, model.mailboxes.single().kbMax)

        // Edit + OK keeps the saved mailbox's own server.
        compose.onNode(hasContentDescription("Menu") and hasParent(hasText("127.0.0.1"))).performClick()
        compose.onNodeWithText("Modifica").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.waitForIdle()
        val edited = model.mailboxes.single()
        // Host, port and SSL flag must stay as saved and not return to the imap.gmail.com values
        // that sign-in filled in.
        assertEquals(listOf("127.0.0.1", imap.port, false), listOf(edited.host, edited.port, edited.useSsl))
    }

    @Test
    fun wrongStateFailsAndStopEndsTheSignIn() {
        open()
        val auth = startSignIn("Yahoo")
        assertEquals("api.login.yahoo.com", auth.host)
        val back = browse(auth)
        // Keeps the real code but puts in a wrong state, so the app must reject the redirect,
        // return to NONE and keep no refresh token.
        handBack(back.buildUpon().clearQuery().appendQueryParameter("code", back.getQueryParameter("code"))
            .appendQueryParameter("state", "forged").build())
        assertEquals(OAuthFlowState.NONE, model.oauthFlowState)
        assertEquals("", model.oauthRefreshToken)

        startSignIn("Google")
        // Stop during a pending Google sign-in must reset both the flow state and the provider to
        // NONE.
        compose.onNodeWithText("Stop").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(OAuthFlowState.NONE, model.oauthFlowState)
        assertEquals(OAuthProvider.NONE, model.oauthFlowProvider)
    }
}
