/*
 * Three enum states for an OAuth flow: none, in progress, connected.
 */
package it.agap.imum2.viewmodel

enum class OAuthFlowState {
    NONE, IN_PROGRESS, CONNECTED
}
