package it.agap.imum2

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import com.google.gson.JsonParser
import it.agap.imum2.data.CryptoUtils
import it.agap.imum2.model.AuthMethod
import it.agap.imum2.model.Mailbox
import it.agap.imum2.model.OAuthProvider
import it.agap.imum2.viewmodel.OAuthFlowState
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

/** Drives sign-in as the edit dialog does, through the view model MainActivity created. */
class OAuthTest : AppTestBase() {
    private val imap = ImapStandIn().start()
    private val provider = HttpsStandIn("1.0") { imap.user("carol").password = it }.start()

    @After
    fun stopStandIns() {
        provider.stop()
        imap.stop()
    }

    /** Starts sign-in and returns the authorization URL the app opened in the browser. */
    private fun startSignIn(p: OAuthProvider): Uri {
        model.startOAuth(p)
        compose.waitForIdle()
        assertEquals(OAuthFlowState.IN_PROGRESS, model.oauthFlowState)
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        return opened.data!!
    }

    /** The browser: loads the sign-in page, which sends it to the app's redirect URI. */
    private fun browse(auth: Uri): Uri {
        val c = URL(auth.toString()).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        return Uri.parse(c.getHeaderField("Location"))
    }

    private fun handBack(redirect: Uri) {
        Robolectric.buildActivity(OAuthRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, redirect)).setup()
        compose.waitUntil(10_000) { model.oauthFlowState != OAuthFlowState.IN_PROGRESS }
    }

    private fun open() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        model.addMailbox()
    }

    @Test
    fun googleSignInIsSavedAndRefreshLogsInWithXoauth2() {
        open()
        val auth = startSignIn(OAuthProvider.GOOGLE)
        assertEquals("accounts.google.com", auth.host)
        handBack(browse(auth))
        assertEquals(OAuthFlowState.CONNECTED, model.oauthFlowState)
        val token = model.oauthRefreshToken
        assertTrue(token.isNotEmpty())

        val carol = Mailbox(host = "127.0.0.1", port = imap.port, user = "carol", useSsl = false,
            authMethod = AuthMethod.OAUTH2, oauthProvider = OAuthProvider.GOOGLE, refreshToken = token)
        model.saveMailbox(carol)
        val saved = JsonParser.parseString(dataFile.readText()).asJsonObject["accounts"].asJsonArray[0].asJsonObject
        assertEquals("oauth2", saved["authMethod"].asString)
        assertEquals("google", saved["oauthProvider"].asString)
        assertEquals(CryptoUtils.encrypt(token), saved["refreshToken"].asString)

        // The server takes only the newest access token: the refresh must fetch a fresh one.
        val firstAccess = imap.user("carol").password
        model.refreshSelected()
        compose.waitUntil(15_000) { !model.isRefreshing }
        assertNotEquals(firstAccess, imap.user("carol").password)
        assertFalse(model.errorIds.containsKey(carol.id))
        assertEquals(imap.quota("carol").usage, model.mailboxes.single().kbUsed)
        assertEquals(imap.quota("carol").limit, model.mailboxes.single().kbMax)
    }

    @Test
    fun wrongStateFailsAndStopEndsTheSignIn() {
        open()
        val auth = startSignIn(OAuthProvider.YAHOO)
        assertEquals("api.login.yahoo.com", auth.host)
        val back = browse(auth)
        handBack(back.buildUpon().clearQuery().appendQueryParameter("code", back.getQueryParameter("code"))
            .appendQueryParameter("state", "forged").build())
        assertEquals(OAuthFlowState.NONE, model.oauthFlowState)
        assertEquals("", model.oauthRefreshToken)

        startSignIn(OAuthProvider.GOOGLE)
        model.cancelOAuth()
        compose.waitForIdle()
        assertEquals(OAuthFlowState.NONE, model.oauthFlowState)
        assertEquals(OAuthProvider.NONE, model.oauthFlowProvider)
    }
}
