// A stand-in for the IMAP servers the app watches: GreenMail (a served package) on loopback with QUOTA
// and XOAUTH2. Users: alice (under 80 % of her quota), bob (over 80 %), carol (OAuth2 sign-in).
// GreenMail reports STORAGE usage as the summed size of the stored messages and checks an XOAUTH2
// token as the user's password; the OAuth2 stand-in (HttpsStandIn) sets carol's password to each
// access token it issues.
package stubs

import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Quota
import java.io.File

class ImapStandIn(port: Int = 0) {
    val greenMail = GreenMail(ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).let { if (port == 0) it.dynamicPort() else it })
    val port: Int get() = greenMail.imap.port

    /** Starts GreenMail and fills the mailboxes: each user gets messages of the given body sizes and a STORAGE limit. */
    fun start(): ImapStandIn {
        greenMail.setQuotaSupported(true)
        greenMail.start()
        addUser("alice", "alice-pw", listOf(200, 100), 1000)
        addUser("bob", "bob-pw", listOf(500, 400), 1000)
        addUser("carol", GreenMailUtil.random(), listOf(300), 1000)
        return this
    }

    fun stop() = greenMail.stop()

    fun user(login: String): GreenMailUser = greenMail.userManager.getUser(login)

    /** What GreenMail answers to GETQUOTAROOT INBOX for [login]. */
    fun quota(login: String): Quota.Resource =
        store.getQuota("INBOX", user(login).qualifiedMailboxName).first().resources.first { it.name == "STORAGE" }

    private val store get() = greenMail.managers.imapHostManager.store

    private fun addUser(login: String, password: String, bodySizes: List<Int>, limit: Long) {
        val user = greenMail.setUser("$login@localhost", login, password)
        bodySizes.forEachIndexed { i, size ->
            // Raw RFC 822 text: building a message from parts would need mail handlers, which android-mail's clash with.
            user.deliver(GreenMailUtil.newMimeMessage("From: sender@localhost\r\nTo: ${user.email}\r\n" +
                "Subject: Message ${i + 1}\r\n\r\n" + "x".repeat(size)))
        }
        // As SETQUOTA does: only the limit is set, GreenMail counts the usage itself.
        store.setQuota(Quota("INBOX").apply { setResourceLimit("STORAGE", limit) }, user.qualifiedMailboxName)
    }
}

/**
 * Starts the stand-in on 127.0.0.1:3143 (or -Dimap.port). With -Dsite.version it also starts the HTTPS
 * stand-in (update site and OAuth2 endpoints) whose access tokens carol's login accepts.
 * (System properties, not arguments: -Dexec.args would also reach the build's own exec step.)
 */
fun main() {
    val imap = ImapStandIn(System.getProperty("imap.port", "3143").toInt()).start()
    println("IMAP stand-in on 127.0.0.1:${imap.port} (no SSL)")
    for (login in listOf("alice", "bob", "carol")) {
        val q = imap.quota(login)
        println("  $login / ${imap.user(login).password.takeIf { login != "carol" } ?: "(OAuth2 only)"}: ${q.usage} of ${q.limit} KB")
    }
    System.getProperty("site.version")?.let { version ->
        val https = HttpsStandIn(version, File("target/stand-ins")) { imap.user("carol").password = it }.start()
        https.printUsage()
    }
    Thread.currentThread().join()
}
