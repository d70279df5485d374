/*
 * Snapshot of the zero-based account index, account count, label and status text.
 */
package it.agap.imum2.service

data class RefreshProgress(
    val currentIndex: Int,
    val total: Int,
    val label: String,
    val message: String,
)
