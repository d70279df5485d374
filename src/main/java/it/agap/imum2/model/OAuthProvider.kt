/*
 * Names the OAuth provider of a Mailbox; NONE is the Mailbox default.
 */
package it.agap.imum2.model

enum class OAuthProvider {
    NONE,
    GOOGLE,
    YAHOO
}
