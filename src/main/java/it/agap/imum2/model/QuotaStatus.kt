/*
 * Bands that Mailbox.quotaStatus assigns from usage percent; UNKNOWN applies when no maximum is
 * set.
 */
package it.agap.imum2.model

enum class QuotaStatus {
    OK,
    WARNING,
    CRITICAL,
    UNKNOWN
}
