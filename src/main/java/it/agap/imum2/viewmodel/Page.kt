/*
 * Three enum constants naming the pages: mailboxes, settings and info.
 */
package it.agap.imum2.viewmodel

enum class Page {
    MAILBOXES, SETTINGS, INFO
}
