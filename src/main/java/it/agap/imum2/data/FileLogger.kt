package it.agap.imum2.data

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * FileLogger with 10 rotating files of max 64k each.
 * Logs also to screen via an optional callback.
 */
class FileLogger(private val context: Context) {

    private val logDir: File get() {
        val base = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val dir = File(base, "imum2/logs")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
    companion object {
        private const val MAX_FILES = 10
        private const val MAX_FILE_SIZE_KB = 64
        private const val LOG_PREFIX = "imum2_log_"
        private const val LOG_EXT = ".txt"

        private const val MAX_FILE_SIZE = MAX_FILE_SIZE_KB * 1024L
    }

    /** Callback chiamato su ogni nuovo log: utile per aggiornare la UI */
    var onNewLine: ((String) -> Unit)? = null

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private var currentIndex = findLatestIndex()
    private fun logFile(idx: Int) = File(logDir, "$LOG_PREFIX$idx$LOG_EXT")


    /**
     * Scrive una riga di log con timestamp e la mostra anche su screen tramite [onNewLine].
     */
    @Synchronized
    fun log(message: String) {
        val line = "[${dateFormat.format(Date())}] $message"
        onNewLine?.invoke(line) // mostra su screen

        try {
            // Ruota il file se troppo grande
            if (logFile(currentIndex).exists() && logFile(currentIndex).length() + line.toByteArray().size + 1 > MAX_FILE_SIZE) {
                rotate()
            }
            logFile(currentIndex).appendText("$line\n", Charsets.UTF_8)
        } catch (_: Exception) {
            // Non propaga eccezioni per non bloccare l'app
        }
    }

    private fun rotate() {
        currentIndex = (currentIndex + 1) % MAX_FILES
        val f = logFile(currentIndex)
        if (f.exists()) f.delete()
    }

    private fun findLatestIndex(): Int {
        var latest = 0
        var lastTimestamp = 0L
        for (i in 0 until MAX_FILES) {
            val f = logFile(i)
            if (f.exists()) {
                if (f.lastModified() > lastTimestamp) {
                    latest = i
                    lastTimestamp = f.lastModified()
                }
            }
        }
        return latest
    }
}
