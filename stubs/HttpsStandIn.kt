// A stand-in for the HTTPS servers the app calls: the update site (apps.vendor.example serving
// versions/mum-droid.latest) and the OAuth2 providers' authorization and token endpoints
// (accounts.google.com, oauth2.googleapis.com, api.login.yahoo.com). JDK HttpsServer on 127.0.0.1:443;
// the names reach it through stubs/hosts (-Djdk.net.hosts.file). Its certificate and a trust store
// holding it are made at start with the JDK's keytool.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Serves [version] as the site's latest version. The OAuth2 side signs in one account: each access
 * token it issues goes to [onAccessToken] (the IMAP stand-in makes it that user's password).
 */
class HttpsStandIn(
    @Volatile var version: String,
    private val dir: File = defaultDir,
    private val port: Int = 443,
    private val onAccessToken: (String) -> Unit = {},
) {
    val trustStore = File(dir, "truststore.p12")
    private val keyStore = File(dir, "server.p12")
    private lateinit var server: HttpsServer

    // Issued authorization codes (single use) with their PKCE challenge and redirect URI; issued refresh tokens.
    private val codes = ConcurrentHashMap<String, Pair<String, String>>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

    fun start(): HttpsStandIn {
        if (!keyStore.exists() || !trustStore.exists()) makeCertificate()
        val keys = readStore(keyStore)
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        // Clients in this JVM (tests) trust the stand-in; another JVM is pointed at trustStore (see printUsage).
        val trust = readStore(trustStore)
        val tmf = TrustManagerFactory.getInstance("PKIX").apply { init(trust) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
        return this
    }

    fun stop() = server.stop(0)

    fun printUsage() {
        println("HTTPS stand-in on 127.0.0.1:$port, site version $version")
        println("App JVM options: -Djdk.net.hosts.file=${File("stubs/hosts").absolutePath} " +
            "-Djavax.net.ssl.trustStore=${trustStore.absolutePath} -Djavax.net.ssl.trustStorePassword=${String(PASS)} " +
            "-Djavax.net.ssl.trustStoreType=PKCS12")
    }

    private fun makeCertificate() {
        dir.mkdirs()
        keyStore.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=apps.vendor.example",
            "-ext", "SAN=dns:apps.vendor.example,dns:accounts.google.com,dns:oauth2.googleapis.com,dns:api.login.yahoo.com",
            "-keystore", keyStore.path, "-storetype", "PKCS12", "-storepass", String(PASS), "-keypass", String(PASS))
            .redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "keytool failed: $out" }
        val keys = readStore(keyStore)
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in", keys.getCertificate("stand-in"))
            trustStore.outputStream().use { store(it, PASS) }
        }
    }

    private fun readStore(file: File) = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS) } }

    private fun handle(ex: HttpExchange) {
        // Requests are routed on the path alone, whatever the HTTP method, while real OAuth2 token
        // endpoints accept only POST.
        when (ex.requestURI.path) {
            "/versions/mum-droid.latest" -> reply(ex, 200, "$version\n", "text/plain")
            "/o/oauth2/v2/auth", "/oauth2/request_auth" -> authorize(ex, form(ex.requestURI.rawQuery))
            "/token", "/oauth2/get_token" -> token(ex, form(ex.requestBody.readBytes().decodeToString()))
            else -> reply(ex, 404, "Not found\n", "text/plain")
        }
    }

    /** The sign-in page: the account agrees at once, the browser is sent back with a new code. */
    private fun authorize(ex: HttpExchange, q: Map<String, String>) {
        val redirect = q["redirect_uri"]
        val state = q["state"]
        val challenge = q["code_challenge"]
        // Only these fields are checked. client_id and scope are ignored here, while the real
        // providers reject an authorization request without client_id.
        if (redirect == null || state == null || challenge == null || q["response_type"] != "code" ||
            q["code_challenge_method"] != "S256") return error(ex, "invalid_request")
        val code = random()
        codes[code] = challenge to redirect
        ex.responseHeaders.add("Location", "$redirect?code=$code&state=${URLEncoder.encode(state, "UTF-8")}")
        ex.sendResponseHeaders(302, -1)
    }

    private fun token(ex: HttpExchange, f: Map<String, String>) {
        when (f["grant_type"]) {
            "authorization_code" -> {
                val issued = f["code"]?.let { codes.remove(it) }
                val verifier = f["code_verifier"]
                // No client identity is checked here, while the real token endpoints require the
                // client's client_id before exchanging a code.
                if (issued == null || verifier == null || s256(verifier) != issued.first || f["redirect_uri"] != issued.second)
                    return error(ex, "invalid_grant")
                tokens(ex, random().also { refreshTokens += it })
            }
            "refresh_token" -> if (f["refresh_token"] in refreshTokens) tokens(ex, null) else error(ex, "invalid_grant")
            else -> error(ex, "unsupported_grant_type")
        }
    }

    private fun tokens(ex: HttpExchange, refreshToken: String?) {
        val access = random()
        onAccessToken(access)
        val refresh = refreshToken?.let { ""","refresh_token":"$it"""" } ?: ""
        // expires_in is always 3600, yet this server never expires a token itself.
        reply(ex, 200, """{"access_token":"$access","token_type":"Bearer","expires_in":3600$refresh}""", "application/json")
    }

    private fun error(ex: HttpExchange, error: String) = reply(ex, 400, """{"error":"$error"}""", "application/json")

    private fun reply(ex: HttpExchange, status: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun form(s: String?): Map<String, String> = s.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun s256(verifier: String) = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun random() = base64Url(ByteArray(24).also { SecureRandom().nextBytes(it) })

    private fun base64Url(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    companion object {
        private val PASS = "changeit".toCharArray()
        private val defaultDir by lazy { Files.createTempDirectory("https-stand-in").toFile() }
    }
}

/** Starts the stand-in with the site version of -Dsite.version (default 9.9); files go to target/stand-ins. */
fun main() {
    HttpsStandIn(System.getProperty("site.version", "9.9"), File("target/stand-ins")).start().printUsage()
    println("(OAuth2 access tokens it issues are accepted by IMAP only when started through stubs.ImapStandInKt)")
    Thread.currentThread().join()
}
