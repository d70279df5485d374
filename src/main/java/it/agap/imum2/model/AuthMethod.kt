/*
 * Lists the two ways a Mailbox can authenticate: a password or OAuth2.
 */
package it.agap.imum2.model

enum class AuthMethod {
    PASSWORD,
    OAUTH2
}
