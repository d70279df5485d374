/*
 * Outcome of a quota lookup: usage and limit, or an error message.
 */
package it.agap.imum2.imap

data class QuotaResult(
    val success: Boolean,
    val kbUsed: Long = 0L,
    val kbMax: Long = 0L,
    val error: String = ""
)
