package it.agap.imum2.data

/**
 * Every property has a default, so Kotlin generates a no-argument constructor.
 */
private data class SettingsDto(
    val refreshIntervalMinutes: Int = 30,
    val occupationThreshold: Int = 80,
    val passwordViewProtectionPassword: String = "",
    val darkTheme: Boolean = false
)
