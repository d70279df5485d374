package it.agap.imum2

import android.content.Context
import android.content.Intent
import android.net.Uri
import it.agap.imum2.model.VersionInfo
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gestisce l'aggiornamento online dell'app IMuM
 * 
 * Funzionalità:
 * - Chance 1/9 di controllare gli aggiornamenti ad ogni avvio
 * - Interroga il file mum-droid.latest sul sito delle versioni
 * - Fallback nella verifica dell'hostname verso il dominio principale
 */
object UpdateHelper {
    // Sito statico per il controllo della versione
    private val VERSION_URL get() = "${SITE_URL}${APP_NAME}.latest"

    /**
     * Controlla se la versione corrente è una versione minore (aggiornata)
     * @param siteVersion Versione sul sito
     * @param currentVersion Versione dell'app corrente
     * @return true se siteVersion è una versione più recente di currentVersion
     */
    fun isNewerVersion(siteVersion: String, currentVersion: String): Boolean {
        val siteParts = parseVersion(siteVersion) ?: return false
        val currentParts = parseVersion(currentVersion) ?: return false
        
        // Confronta major.minor
        if (siteParts[0] > currentParts[0]) return true
        // Parts compare as integers, not strings. So site "1.10" is newer than current "1.9".
        if (siteParts[0] == currentParts[0] && siteParts[1] > currentParts[1]) return true
        
        // Se major e minor sono uguali, confronta patch (terzo numero)
        if (siteParts[0] == currentParts[0] && siteParts[1] == currentParts[1]) {
            // A suffix such as "1.2.3-beta" makes the third part 0, so it counts as older than
            // "1.2.1".
            return siteParts[2] > currentParts[2]
        }
        
        // Reached when the site major, or the site minor under an equal major, is lower.
        return false
    }

    /**
     * Calcola una chance su X di restituire true (es. 9 per 1/9 di probabilità intorno al 11%)
     */
    private fun chanceOneOfX(x: Int): Boolean {
        // The range 1..x is inclusive, so x = 9 gives a 1/9 chance, about 11%. x must be at least
        // 1, because an empty range makes random() throw.
        return (1..x).random() == 1
    }

    // Nome app per identificare l'applicazione
    private const val APP_NAME = "mum-droid"
    /**
     * The trailing slash is needed because VERSION_URL appends "mum-droid.latest" directly.
     */
    private const val SITE_URL = "https://apps.vendor.example/versions/"
    private const val DOWNLOAD_URL = "https://apps.vendor.example/"
    private const val TIMEOUT_MS = 2500 // 2.5 secondi
    
    // Hostname per SSL (fallback: accetta anche il certificato del dominio principale)
    private val hostnameVerifier = HostnameVerifier { hostname, session ->
        val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        // Prova prima la verifica sul dominio richiesto
        if (defaultVerifier.verify(hostname, session)) return@HostnameVerifier true
        // Se fallisce e il dominio è il sottodominio delle app, prova il dominio principale
        if (hostname == "apps.vendor.example") {
            return@HostnameVerifier defaultVerifier.verify("vendor.example", session)
        }
        false
    }

    /**
     * Esegue il controllo degli aggiornamenti se le condizioni sono valide
     * @param context Contesto dell'applicazione
     * @param log Funzione di logging
     * @param force Se true, esegue il controllo ignorando la chance 1/9
     */
    suspend fun runUpdateCheck(context: Context, log: (String) -> Unit, force: Boolean = false): VersionInfo? {
        // A skipped roll returns null without any network call, the same result as a failed fetch.
        if (!force && !chanceOneOfX(9)) return null
        
        log("Controllo aggiornamenti in corso...")
        val remoteVersion = fetchSiteVersion(VERSION_URL, log) ?: run {
            log("UpdateHelper: Impossibile recuperare la versione dal sito")
            return null
        }
        val localVersion = getAppVersion(context)
        log("UpdateCheck: versione app = $localVersion")
        log("UpdateCheck: versione sito = $remoteVersion")
        // getAppVersion falls back to "1.0", so an unreadable local version reports any higher
        // site version as an update.
        val hasUpdate = isNewerVersion(remoteVersion, localVersion)
        
        if (!hasUpdate) log("Nessun aggiornamento disponibile (versione attuale aggiornata)")
        
        // Returned even when hasUpdate is false, so the caller still gets the site version.
        return VersionInfo(remoteVersion, hasUpdate)
    }

    /**
     * Scarica la versione dal sito web senza autenticazione
     * @param url URL da interrogare
     * @return Versione recuperata, o null se errore
     */
    private suspend fun fetchSiteVersion(url: String, log: (String) -> Unit): String? = withContext(Dispatchers.IO) {
        log("UpdateHelper: fetching from $url")
        var connection: HttpsURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpsURLConnection
            connection.hostnameVerifier = hostnameVerifier
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = "GET"
            
            connection.connect()
            val responseCode = connection.responseCode
            
            log("UpdateHelper: HTTP response code = $responseCode")
            
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                // The trim drops a trailing newline, so a file holding "1.2.3\n" parses as 1.2.3.
                val responseText = connection.inputStream.bufferedReader().use { it.readText() }.trim()
                log("UpdateHelper: versione scaricata = $responseText")
                return@withContext responseText
            } else if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                log("UpdateHelper: ERRORE 404 - File versione NON trovato")
                log("UpdateHelper: URL atteso: $url")
                log("UpdateHelper: Verifica che il file .latest esista sul server")
            } else {
                log("UpdateHelper: ERRORE HTTP $responseCode")
            }
            null
        } catch (e: SSLHandshakeException) {
            log("UpdateHelper: ERRORE SSL/TLS HANDSHAKE")
            log("UpdateHelper: ${e.javaClass.simpleName}: ${e.message}")
            log("UpdateHelper: Causa probabile: certificato di vendor.example per apps.vendor.example")
            log("UpdateHelper: Fallback HostnameVerifier attivo - verifica se accettato")
            null
        } catch (e: SSLPeerUnverifiedException) {
            log("UpdateHelper: ERRORE VERIFICA CERTIFICATO SSL")
            log("UpdateHelper: ${e.javaClass.simpleName}: ${e.message}")
            log("UpdateHelper: Hostname nel certificato non corrisponde")
            null
        } catch (e: SSLException) {
            log("UpdateHelper: ERRORE SSL GENERICO")
            log("UpdateHelper: ${e.javaClass.simpleName}: ${e.message}")
            null
        } catch (e: ConnectException) {
            log("UpdateHelper: ERRORE DI CONNESSIONE")
            log("UpdateHelper: ${e.message}")
            null
        } catch (e: UnknownHostException) {
            log("UpdateHelper: ERRORE DNS")
            log("UpdateHelper: Host 'apps.vendor.example' non risolto - verifica connessione di rete")
            null
        } catch (e: SocketTimeoutException) {
            log("UpdateHelper: TIMEOUT")
            log("UpdateHelper: Nessuna risposta dopo ${TIMEOUT_MS}ms - server non raggiungibile")
            null
        } catch (e: Exception) {
            log("UpdateHelper: ERRORE INATTESO")
            log("UpdateHelper: ${e.javaClass.simpleName}: ${e.message}")
            null
        } finally {
            // Runs on every path. connection stays null if URL parsing or openConnection failed.
            connection?.disconnect()
        }
    }

    /**
     * Ottiene la versione dell'app dal PackageManager
     */
    fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName may be null, and the same "1.0" fallback is used.
            packageInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    /**
     * Apre la pagina di download nel browser
     */
    fun openDownloadPage(context: Context, log: (String) -> Unit) {
        log("Apertura pagina download...")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL))
        // Required when context is not an Activity, because startActivity from another context
        // without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Parsa una stringa di versione nel formato "major.minor" o "major.minor.patch"
     * Le parti mancanti o non numeriche valgono 0
     */
    private fun parseVersion(version: String): IntArray? {
        return try {
            val parts = version.trim().split(".")
            // This always yields exactly three numbers, so isNewerVersion can index 0..2 safely.
            // For example, "2.5" becomes [2, 5, 0] and "1.2.x" becomes [1, 2, 0]. Parts after the
            // third are ignored.
            IntArray(3) { i ->
                parts.getOrNull(i)?.toIntOrNull() ?: 0
            }
        } catch (e: Exception) {
            null
        }
    }
}
