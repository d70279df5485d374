/*
 * Holds prebuilt composable lambdas as fields of one singleton object, so each lambda is created
 * once and handed by the mailbox-editing dialog composables to button content, title, label and
 * error slots. The `RowScope` ones fit button content slots, and the no-receiver ones fit plain
 * `@Composable () -> Unit` slots. Most button contents repeat one layout: an 18.dp icon with a
 * null content description, a 4.dp spacer, then the label in `labelLarge`. None of them hold
 * state; they read the theme and `LocalContext` only when composed. The one with behaviour is
 * `authHelpText`, whose two link buttons reuse label lambdas declared further down this object.
 */
package it.agap.imum2.ui.dialogs

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Static composable lambdas shared by the `EditMailboxDialog.kt` composables.
 */
object ComposableSingletonsEditMailboxDialog {
    /**
     * The icon has a null content description, so it counts as decorative and only the "Help" text
     * labels the button for accessibility.
     */
    val helpButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Help",
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * This variant is smaller and unstyled (16.dp icon, default text style). The one in
     * oauthStopButtonContent uses an 18.dp icon and labelLarge, so the two are not interchangeable.
     */
    val testStopButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Stop")
    }

    val hostRequiredText: @Composable () -> Unit = {
        Text("Host is required")
    }

    /**
     * Lays out the help text, an 8.dp gap and a row of two link buttons; `Top` and `Start` match
     * the `Column` defaults and only make the layout explicit.
     */
    val authHelpText: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The raw string has no `trimIndent`, so its line breaks and leading spaces are shown
            // exactly as written, and re-indenting the source changes the text on screen.
            Text(
                text = """There are two ways to authenticate:

1. Password authentication
   Enter your IMAP username and password directly. This is the standard method for most mail servers.

2. OAuth2 authentication (Google / Yahoo)
   Click "Google" or "Yahoo" to open a browser window for secure authorization. Your password is never stored — the app uses a token instead.

   After successful OAuth login, the server address, port, and SSL settings are automatically configured for the selected provider.

   You can reset the OAuth connection at any time by clicking "Reset".

Alternative: app-specific passwords
   For Google and Yahoo accounts, if you cannot or do not want to use OAuth2, you can create an "app password" (password per le app) nelle impostazioni del tuo account e inserirla qui come password IMAP. Questo è utile quando l'autenticazione via OAuth non è possibile; preferisci comunque OAuth2 quando disponibile.""",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // `LocalContext` can only be read while composing, so it is read here once and
                // captured by both click handlers rather than read inside them.
                val context = LocalContext.current
                // The `content` reference to `googleAppPasswordText` is read only when this lambda
                // runs during composition, after the object has finished initialising, so the
                // later declaration order is not a problem. `FLAG_ACTIVITY_NEW_TASK` allows
                // `startActivity` to work even when the context is not an Activity.
                TextButton(
                    onClick = {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://support.google.com/accounts/answer/185833")
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    },
                    content = ComposableSingletonsEditMailboxDialog.googleAppPasswordText
                )
                // Same as the Google button except for the URI and the label lambda.
                TextButton(
                    onClick = {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://help.yahoo.com/kb/SLN15241.html")
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    },
                    content = ComposableSingletonsEditMailboxDialog.yahooAppPasswordText
                )
            }
        }
    }

    val userRequiredText: @Composable () -> Unit = {
        Text("User is required")
    }

    /**
     * Uses the same Close icon as the stop buttons, so only the text tells them apart.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Cancel",
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * Text only, with no icon and the default text style.
     */
    val closeText: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val passwordRequiredText: @Composable () -> Unit = {
        Text("Password required")
    }

    /**
     * `copy` keeps every other attribute of `titleSmall` and overrides only the weight;
     * `connectionTestTitle` uses the same style.
     */
    val authHelpTitle: @Composable () -> Unit = {
        Text(
            text = "Authentication methods",
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
        )
    }

    /**
     * The auto-mirrored Send icon flips horizontally in right-to-left layouts; the other icons
     * here do not.
     */
    val testButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Test",
            style = MaterialTheme.typography.labelLarge,
        )
    }

    val connectionTestTitle: @Composable () -> Unit = {
        Text(
            text = "Connection test",
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
        )
    }

    /**
     * The text colour is set to `onSurface` explicitly, while the icon keeps the button's content
     * colour, so icon and text can differ in colour.
     */
    val googleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.AccountCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Google",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * Identical to `googleButtonContent` except for the label.
     */
    val yahooButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.AccountCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Yahoo",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    val resetButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Reset",
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * This is the plain text OK. okButtonContent adds a check icon and labelLarge.
     */
    val testOkText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    /**
     * Same icon, spacer and text layout as the other icon buttons.
     */
    val okButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "OK",
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * At 14.dp this is the smallest icon here, and it has no `RowScope` receiver, so it fits plain
     * content slots rather than button rows.
     */
    val plusIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
    }

    val oauthStopButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Stop",
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * Uses the Unicode minus sign rather than a hyphen, so it has the width of a plus; it is text
     * in `titleMedium`, not an icon like `plusIcon`.
     */
    val minusSign: @Composable () -> Unit = {
        Text(
            text = "\u2212",
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * The `RowScope` receiver lets `authHelpText` pass this directly as a `TextButton` content.
     */
    val googleAppPasswordText: @Composable RowScope.() -> Unit = {
        Text("Google: password per le app")
    }

    val yahooAppPasswordText: @Composable RowScope.() -> Unit = {
        Text("Yahoo: password per le app")
    }
}
