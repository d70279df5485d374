package it.agap.imum2.oauth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.google.gson.JsonParser
import it.agap.imum2.model.OAuthProvider
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Properties
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * OAuth2 for IMAP (XOAUTH2): authorization code with PKCE in the browser, the redirect coming back
 * through OAuthRedirectActivity, then the provider's token endpoint.
 *
 * The client ids are settings: oauth.properties beside this class (google.client_id,
 * yahoo.client_id, yahoo.client_secret).
 */
class OAuthManager {

    data class Tokens(val refreshToken: String)

    private class Endpoints(val authUrl: String, val tokenUrl: String, val scope: String, val key: String)

    companion object {
        const val REDIRECT_URI = "it.agap.imum2:/oauth2redirect"

        private val settings = Properties().apply {
            OAuthManager::class.java.getResourceAsStream("oauth.properties")?.use { load(it) }
        }

        // The authorize call waiting for its redirect; at most one at a time.
        @Volatile
        private var pending: CompletableDeferred<Uri>? = null

        /** Called by OAuthRedirectActivity with the redirect URI the browser opened. */
        fun handleRedirect(uri: Uri?) {
            if (uri != null) pending?.complete(uri)
        }
    }

    private fun endpoints(provider: OAuthProvider) = when (provider) {
        OAuthProvider.GOOGLE -> Endpoints("https://accounts.google.com/o/oauth2/v2/auth",
            "https://oauth2.googleapis.com/token", "https://mail.google.com/", "google")
        OAuthProvider.YAHOO -> Endpoints("https://api.login.yahoo.com/oauth2/request_auth",
            "https://api.login.yahoo.com/oauth2/get_token", "mail-r", "yahoo")
        OAuthProvider.NONE -> throw IllegalArgumentException("No OAuth2 provider")
    }

    /**
     * Opens the provider's sign-in page and suspends until the redirect arrives, [cancel] is
     * called, or the token exchange ends.
     */
    suspend fun authorize(context: Context, provider: OAuthProvider): Result<Tokens> = runCatching {
        val ep = endpoints(provider)
        val verifier = randomToken(48)
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val state = randomToken(16)
        val authUri = Uri.parse(ep.authUrl).buildUpon()
            .appendQueryParameter("client_id", clientId(ep))
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", ep.scope)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            // Google hands out a refresh token only for offline access with consent.
            .appendQueryParameter("access_type", "offline")
            .appendQueryParameter("prompt", "consent")
            .build()

        val waiter = CompletableDeferred<Uri>()
        pending?.cancel()
        pending = waiter
        context.startActivity(Intent(Intent.ACTION_VIEW, authUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val redirect = try { waiter.await() } finally { if (pending === waiter) pending = null }

        redirect.getQueryParameter("error")?.let { throw IllegalStateException("Authorization denied: $it") }
        if (redirect.getQueryParameter("state") != state) throw IllegalStateException("OAuth state mismatch")
        val code = redirect.getQueryParameter("code") ?: throw IllegalStateException("No authorization code")

        val json = postToken(ep, mapOf(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to REDIRECT_URI,
            "code_verifier" to verifier,
        ))
        val refresh = json.get("refresh_token")?.asString ?: throw IllegalStateException("No refresh token")
        Tokens(refresh)
    }

    /** Trades a refresh token for a fresh access token. */
    suspend fun refreshAccessToken(provider: OAuthProvider, refreshToken: String): Result<String> = runCatching {
        val json = postToken(endpoints(provider), mapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
        ))
        json.get("access_token").asString
    }

    /** Ends a pending [authorize]: it returns a failure. */
    fun cancel() {
        pending?.completeExceptionally(IllegalStateException("Authorization cancelled"))
    }

    private fun clientId(ep: Endpoints) = settings.getProperty("${ep.key}.client_id", "")

    private suspend fun postToken(ep: Endpoints, params: Map<String, String>) = withContext(Dispatchers.IO) {
        // A client secret is sent only where the registration has one (Yahoo's may).
        val secret = settings.getProperty("${ep.key}.client_secret", "")
        val form = (params + ("client_id" to clientId(ep)) + (if (secret.isEmpty()) emptyMap() else mapOf("client_secret" to secret)))
            .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val conn = URL(ep.tokenUrl).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(form.toByteArray()) }
            val ok = conn.responseCode == HttpURLConnection.HTTP_OK
            val body = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            if (!ok) throw IllegalStateException("Token endpoint HTTP ${conn.responseCode}: $body")
            JsonParser.parseString(body).asJsonObject
        } finally {
            conn.disconnect()
        }
    }

    private fun randomToken(bytes: Int) = base64Url(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

    private fun base64Url(data: ByteArray) =
        Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
