/*
 * Six enum constants naming sort columns; declaration order sets their ordinals.
 */
package it.agap.imum2.viewmodel

enum class SortColumn { STATUS, PERCENT, HOST, USED, MAX, USER }
