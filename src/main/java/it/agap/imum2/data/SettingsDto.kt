/*
 * Immutable app preferences, from refresh interval and occupation threshold to protection and
 * theme flags; every field has a default, so no-argument construction works.
 */
package it.agap.imum2.data

internal data class SettingsDto(
    val refreshIntervalMinutes: Int = 30,
    val occupationThreshold: Int = 80,
    val passwordViewProtectionPassword: String = "",
    val passwordProtectionEnabled: Boolean = false,
    val biometricProtectionEnabled: Boolean = false,
    val darkTheme: Boolean = false
)
