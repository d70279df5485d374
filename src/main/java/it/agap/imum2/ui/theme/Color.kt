package it.agap.imum2.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650A4)
val PurpleGrey40 = Color(0xFF625B71)
val Pink40 = Color(0xFF7D5260)

/**
 * Quota status colours (QuotaStatus OK, WARNING, CRITICAL, UNKNOWN); red also marks deletion and
 * errors, green a refresh swipe.
 */
val statusGreen = Color(0xFF2E7D32)
val statusOrange = Color(0xFFEF6C00)
val statusRed = Color(0xFFC62828)
val statusGrey = Color(0xFF9E9E9E)
