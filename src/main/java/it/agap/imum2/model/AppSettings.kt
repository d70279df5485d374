/*
 * Holds user preferences with defaults: refresh interval, quota occupation threshold, a
 * view-protection password, and protection and theme toggles.
 */
package it.agap.imum2.model

data class AppSettings(
    val refreshIntervalMinutes: Int = 30,
    val occupationThreshold: Int = 80,
    val passwordViewProtectionPassword: String = "",
    val passwordProtectionEnabled: Boolean = false,
    val biometricProtectionEnabled: Boolean = false,
    val darkTheme: Boolean = false
)
