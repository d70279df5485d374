/*
 * Pairs a version string with a flag that says whether it is new.
 */
package it.agap.imum2.model

data class VersionInfo(
    val siteVersion: String,
    val isNewVersion: Boolean
)
