/*
 * Immutable record of one mailbox's connection, credentials, kilobyte usage and sign-in method;
 * every field has a default, so it can be built with no arguments.
 */
package it.agap.imum2.data

internal data class MailboxDto(
    val id: String = "",
    val host: String = "",
    val port: Int = 993,
    val user: String = "",
    val password: String = "",
    val useSsl: Boolean = true,
    val timeoutSeconds: Int = 5,
    val webmail: String = "",
    val kbUsed: Long = 0L,
    val kbMax: Long = 0L,
    val authMethod: String = "password",
    val oauthProvider: String = "none",
    val refreshToken: String = ""
)
