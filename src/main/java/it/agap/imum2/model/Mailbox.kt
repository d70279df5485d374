/*
 * Holds one mail account's connection, credential and quota data; its getters derive a percentage,
 * a status band and display text, with fallbacks when the maximum is unknown.
 */
package it.agap.imum2.model

import java.util.UUID

data class Mailbox(
    val id: String = UUID.randomUUID().toString(),
    val host: String = "",
    val port: Int = 993,
    val user: String = "",
    val password: String = "",
    val useSsl: Boolean = true,
    val timeoutSeconds: Int = 5,
    val webmail: String = "",
    val kbUsed: Long = 0,
    val kbMax: Long = 0,
    val authMethod: AuthMethod = AuthMethod.PASSWORD,
    val oauthProvider: OAuthProvider = OAuthProvider.NONE,
    val refreshToken: String = ""
) {
    /**
     * Truncates toward zero: 850 of 1000 KB gives 85. A non-positive maximum gives 0, which avoids
     * dividing by zero.
     */
    val quotaPercent: Int
        get() = if (kbMax > 0) ((kbUsed.toDouble() / kbMax) * 100).toInt() else 0

    val quotaStatus: QuotaStatus
        get() = when {
            // Checked first because quotaPercent is 0 when there is no maximum, and that would
            // otherwise read as OK.
            kbMax <= 0 -> QuotaStatus.UNKNOWN
            quotaPercent <= 60 -> QuotaStatus.OK
            quotaPercent <= 85 -> QuotaStatus.WARNING
            else -> QuotaStatus.CRITICAL
        }

    val usedFormatted: String
        get() = if (kbMax <= 0) "N/A" else formatKB(kbUsed)

    val maxFormatted: String
        get() = if (kbMax <= 0) "N/A" else formatKB(kbMax)

    val percentFormatted: String
        get() = if (kbMax <= 0) "N/A" else "${quotaPercent}%"
}

/**
 * Units step by 1024: 1536 KB gives 1.5 MB and 2097152 KB gives 2.00 GB.
 */
private fun formatKB(kb: Long): String = when {
    kb <= 0 -> "0 KB"
    kb < 1024 -> "$kb KB"
    kb < 1024 * 1024 -> String.format("%.1f", kb.toDouble() / 1024) + " MB"
    else -> String.format("%.2f", kb.toDouble() / (1024 * 1024)) + " GB"
}
