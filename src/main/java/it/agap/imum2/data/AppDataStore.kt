/*
 * Persists AppData as pretty-printed JSON under an imum2 folder in the app's external documents
 * directory, converting to and from AppDataDto around every Gson call. load and save work on one
 * main file; exportTo and importFrom use caller-supplied streams with the same JSON shape;
 * createBackup and restoreBackup copy between the main file and a single fixed backup file.
 * Password and refresh token pass through CryptoUtils while mapping, so the JSON holds them only
 * in that encoded form. Folder and file paths are recomputed on every access.
 */
package it.agap.imum2.data

import android.content.Context
import android.os.Environment
import com.google.gson.GsonBuilder
import it.agap.imum2.model.AppSettings
import it.agap.imum2.model.AuthMethod
import it.agap.imum2.model.Mailbox
import it.agap.imum2.model.OAuthProvider
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * I dati dell'applicazione vengono salvati in:
 *   <Documenti>/imum2/imum2_data.json
 *
 * Le stringhe sensibili (password, token) vengono cifrate in Base64 + simple XOR
 * prima del salvataggio su file.
 */
class AppDataStore(private val context: Context) {

    private val gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Evaluated anew on each access, creating the folder when missing so later writes and copies
     * have a parent directory.
     */
    private val appDir: File
        get() = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "imum2").also {
            if (!it.exists()) it.mkdirs()
        }

    private val mainFile: File get() = File(appDir, "imum2_data.json")

    // ── Caricamento/salvataggio ───────────────────────────────────────────────

    fun load(): AppData = try {
        // A missing file is not an error here: loadFromFile returns an empty AppData, so only read
        // or parse failures reach the catch.
        loadFromFile(mainFile)
    } catch (e: Exception) {
        // The unreadable file is kept aside before a later save replaces it.
        mainFile.copyTo(File(appDir, "imum2_data_unreadable.json"), overwrite = true)
        // Rethrown rather than returning empty data, so the caller cannot unknowingly save
        // defaults over the user's accounts.
        throw e
    }

    fun save(data: AppData) {
        saveToFile(mainFile, data)
    }

    // ── Export/Import JSON ────────────────────────────────────────────────────

    fun exportTo(outputStream: OutputStream, data: AppData) {
        // Goes through the same mapper as save, so an export holds encoded secrets, not plain
        // ones.
        val dto  = data.toDto()
        val json = gson.toJson(dto)
        val writer = outputStream.bufferedWriter()
        writer.write(json)
        writer.flush()
        // Closing the writer also closes the caller's outputStream.
        writer.close()
    }

    fun importFrom(inputStream: InputStream): AppData {
        val json = inputStream.bufferedReader().readText()
        // Gson returns null for empty or whitespace-only input; that case becomes an empty AppData
        // instead of an error.
        val dto  = gson.fromJson(json, AppDataDto::class.java) ?: return AppData()
        return dto.toDomain()
    }

    // ── Backup ────────────────────────────────────────────────────────────────

    fun createBackup(): File? = try {
        // Returns null both when there is nothing to back up and when the copy fails; callers
        // cannot tell these apart.
        if (mainFile.exists()) {
            val backup = File(appDir, "imum2_data_backup.json")
            // Only one backup slot exists, so each call replaces the previous backup.
            mainFile.copyTo(backup, overwrite = true)
            backup
        } else null
    } catch (_: Exception) { null }

    fun restoreBackup() {
        try {
            val backup = File(appDir, "imum2_data_backup.json")
            // Only the file changes; callers must call load again to see the restored data, and
            // failures are silently ignored.
            if (backup.exists()) backup.copyTo(mainFile, overwrite = true)
        } catch (_: Exception) { }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun loadFromFile(file: File): AppData {
        if (!file.exists()) return AppData()
        val json = file.readText(Charsets.UTF_8)
        val dto  = gson.fromJson(json, AppDataDto::class.java) ?: return AppData()
        return dto.toDomain()
    }

    private fun saveToFile(file: File, data: AppData) {
        file.parentFile?.mkdirs()
        val json = gson.toJson(data.toDto())
        // Replaces the whole file in one write.
        file.writeText(json, Charsets.UTF_8)
    }

    // ── Mapper DTO ↔ Model ────────────────────────────────────────────────────

    private fun AppData.toDto() = AppDataDto(
        settings = SettingsDto(
            refreshIntervalMinutes       = settings.refreshIntervalMinutes,
            occupationThreshold          = settings.occupationThreshold,
            passwordViewProtectionPassword = settings.passwordViewProtectionPassword,
            passwordProtectionEnabled    = settings.passwordProtectionEnabled,
            biometricProtectionEnabled   = settings.biometricProtectionEnabled,
            darkTheme                    = settings.darkTheme
        ),
        accounts = accounts.map { it.toDto() }
    )

    /**
     * Settings are copied field by field, so a new AppSettings field must be added here and in
     * AppData.toDto or it will be dropped across a save and load.
     */
    private fun AppDataDto.toDomain() = AppData(
        settings = AppSettings(
            refreshIntervalMinutes       = settings.refreshIntervalMinutes,
            occupationThreshold          = settings.occupationThreshold,
            passwordViewProtectionPassword = settings.passwordViewProtectionPassword,
            passwordProtectionEnabled    = settings.passwordProtectionEnabled,
            biometricProtectionEnabled   = settings.biometricProtectionEnabled,
            darkTheme                    = settings.darkTheme
        ),
        accounts = accounts.map { it.toDomain() }
    )

    /**
     * Enums are stored as lowercase names, e.g. AuthMethod.PASSWORD becomes "password"; empty
     * password or token stays empty.
     */
    private fun Mailbox.toDto() = MailboxDto(
        id             = id,
        host           = host,
        port           = port,
        user           = user,
        password       = CryptoUtils.encrypt(password),
        useSsl         = useSsl,
        timeoutSeconds = timeoutSeconds,
        webmail        = webmail,
        kbUsed         = kbUsed,
        kbMax          = kbMax,
        authMethod     = authMethod.name.lowercase(),
        oauthProvider  = oauthProvider.name.lowercase(),
        refreshToken   = CryptoUtils.encrypt(refreshToken)
    )

    /**
     * CryptoUtils.decrypt yields an empty string for a corrupt value, so a damaged secret loads as
     * blank instead of failing the whole load.
     */
    private fun MailboxDto.toDomain() = Mailbox(
        id             = id,
        host           = host,
        port           = port,
        user           = user,
        password       = CryptoUtils.decrypt(password),
        useSsl         = useSsl,
        timeoutSeconds = timeoutSeconds,
        webmail        = webmail,
        kbUsed         = kbUsed,
        kbMax          = kbMax,
        authMethod     = runCatching {
            // Uppercases the stored name back, so "password" maps to PASSWORD; any unknown name
            // falls back to PASSWORD.
            AuthMethod.valueOf(authMethod.uppercase())
        }.getOrDefault(AuthMethod.PASSWORD),
        oauthProvider  = runCatching {
            // Unknown or mistyped provider names fall back to NONE instead of aborting the load.
            OAuthProvider.valueOf(oauthProvider.uppercase())
        }.getOrDefault(OAuthProvider.NONE),
        refreshToken   = CryptoUtils.decrypt(refreshToken)
    )
}
