/*
 * Gson-facing mirror of AppData, mapped to and from it by AppDataStore.
 */
package it.agap.imum2.data

internal data class AppDataDto(
    val settings: SettingsDto     = SettingsDto(),
    val accounts: List<MailboxDto> = emptyList()
)
