/*
 * Two sort directions, ascending and descending; ASC has ordinal zero.
 */
package it.agap.imum2.viewmodel

enum class SortOrder { ASC, DESC }
