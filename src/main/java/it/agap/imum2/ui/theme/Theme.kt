/*
 * Picks one of two fixed Material 3 colour schemes from the darkTheme flag and wraps the content
 * in MaterialTheme; only primary, secondary and tertiary are set, and the other colour roles keep
 * the Material defaults.
 */
package it.agap.imum2.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

/**
 * The app's Material 3 theme; darkTheme comes from the saved settings, not from the system.
 */
@Composable
fun Itagapmum2Theme(
    darkTheme: Boolean,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content
    )
}
