/*
 * Connects to an IMAP server on the IO dispatcher, either to read the INBOX storage quota or only
 * to check that login works. Both public methods take the same path: they build properties through
 * buildProps, open a store for imap or imaps, connect with a password or an OAuth2 token, and
 * close the store in finally. Each call opens its own session and store, so calls share no
 * connection state. Errors never escape: getQuota folds them into a QuotaResult and testConnection
 * into a Result.failure.
 */
package it.agap.imum2.imap

import com.sun.mail.imap.IMAPStore
import it.agap.imum2.model.AuthMethod
import java.util.Properties
import javax.mail.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImapClient {

    suspend fun getQuota(
        host: String, port: Int, user: String, password: String,
        useSsl: Boolean, timeoutSeconds: Int,
        authMethod: AuthMethod = AuthMethod.PASSWORD, accessToken: String? = null
    ): QuotaResult = withContext(Dispatchers.IO) {
        var store: IMAPStore? = null
        try {
            val proto = if (useSsl) "imaps" else "imap"
            // Seconds become a millisecond string, e.g. 30 gives "30000", used alike for the read,
            // connect and write timeouts.
            val timeoutMs = (timeoutSeconds * 1000).toString()
            val props = buildProps(proto, host, port, timeoutMs, useSsl, authMethod)
            val session = Session.getInstance(props)
            store = session.getStore(proto) as IMAPStore

            // With OAuth2 the access token is sent in place of the password
            val secret = if (authMethod == AuthMethod.OAUTH2) accessToken ?: "" else password
            store.connect(host, port, user, secret)

            // Only the first quota root returned for INBOX is read.
            val quotas = store.getQuota("INBOX")
            if (quotas != null && quotas.isNotEmpty()) {
                val q = quotas[0]
                // STORAGE is matched ignoring case; under the IMAP QUOTA standard its usage and
                // limit are counted in units of 1024 octets.
                val storage = q.resources.find { it.name.equals("STORAGE", true) }
                if (storage != null) {
                    QuotaResult(true, storage.usage, storage.limit)
                } else {
                    // A server with no quota root or no STORAGE resource still yields success,
                    // with zero used and zero max.
                    QuotaResult(true, 0, 0)
                }
            } else {
                QuotaResult(true, 0, 0)
            }
        } catch (e: Exception) {
            // Any failure, whether in connecting or in the quota query, becomes an unsuccessful
            // result carrying the message.
            QuotaResult(false, 0, 0, e.message ?: "Unknown IMAP error")
        } finally {
            // A failing close is ignored so it cannot replace the result already computed.
            try { store?.close() } catch (_: Exception) {}
        }
    }

    suspend fun testConnection(
        host: String, port: Int, user: String, password: String,
        useSsl: Boolean, timeoutSeconds: Int,
        authMethod: AuthMethod = AuthMethod.PASSWORD, accessToken: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        var store: IMAPStore? = null
        try {
            val proto = if (useSsl) "imaps" else "imap"
            val timeoutMs = (timeoutSeconds * 1000).toString()
            val props = buildProps(proto, host, port, timeoutMs, useSsl, authMethod)
            val session = Session.getInstance(props)
            store = session.getStore(proto) as IMAPStore

            // With OAuth2 the access token is sent in place of the password
            val secret = if (authMethod == AuthMethod.OAUTH2) accessToken ?: "" else password
            store.connect(host, port, user, secret)

            Result.success("Connection successful to $host:$port")
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            try { store?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Keys are built from proto, so with SSL every setting lands under mail.imaps.
     */
    private fun buildProps(proto: String, host: String, port: Int, timeoutMs: String, useSsl: Boolean, authMethod: AuthMethod): Properties {
        return Properties().apply {
            put("mail.store.protocol", proto)
            put("mail.$proto.host", host)
            put("mail.$proto.port", port.toString())
            put("mail.$proto.timeout", timeoutMs)
            put("mail.$proto.connectiontimeout", timeoutMs)
            put("mail.$proto.writetimeout", timeoutMs)
            if (useSsl) {
                put("mail.$proto.ssl.enable", "true")
            }
            if (authMethod == AuthMethod.OAUTH2) {
                // Auth is limited to XOAUTH2, with the secret passed to connect used as the token.
                put("mail.$proto.auth.mechanisms", "XOAUTH2")
                put("mail.$proto.sasl.mechanisms", "XOAUTH2")
            }
        }
    }
}
