/*
 * Collects one mailbox's IMAP settings in a form and hands back a Mailbox through onSave. Each
 * field lives in local Compose state seeded once from the edited mailbox or a default one, and the
 * validity flags are derived from that state on every recomposition. The OAuth2 sign-in runs
 * elsewhere: this dialog only reads oauthFlowState, oauthFlowProvider and oauthRefreshToken and
 * calls the oauth callbacks. Whether the saved mailbox uses OAuth2 follows the flow state, not the
 * stored auth method. Side dialogs for the protection gate, the help and the connection test are
 * drawn above the form while their flags are set.
 */
package it.agap.imum2.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.agap.imum2.model.AppSettings
import it.agap.imum2.model.AuthMethod
import it.agap.imum2.model.Mailbox
import it.agap.imum2.model.OAuthProvider
import it.agap.imum2.viewmodel.OAuthFlowState

/**
 * Adds (editingMailbox == null) or edits a mailbox; saving keeps the edited mailbox's id.
 */
@Composable
fun EditMailboxDialog(
    editingMailbox: Mailbox?,
    currentSettings: AppSettings,
    oauthFlowState: OAuthFlowState,
    oauthFlowProvider: OAuthProvider,
    oauthRefreshToken: String,
    isTestingConnection: Boolean,
    testConnectionResult: String?,
    onSave: (Mailbox) -> Unit,
    onDismiss: () -> Unit,
    oauthStart: (OAuthProvider) -> Unit,
    oauthCancel: () -> Unit,
    oauthReset: () -> Unit,
    onTestConnection: (host: String, port: Int, user: String, pass: String, ssl: Boolean, timeoutSec: Int, proto: AuthMethod, oauthToken: String?) -> Unit,
    onCancelTest: () -> Unit,
) {
    // Remembered without a key, so the form is seeded once each time the dialog enters
    // composition, and a later change to editingMailbox does not reset the fields. Fields the form
    // does not edit, id included, reach onSave through base.copy.
    val base = remember { editingMailbox ?: Mailbox() }
    var host by remember { mutableStateOf(base.host) }
    // The port is held as text so the field can be empty while typing; it is parsed into
    // portNumber below.
    var port by remember { mutableStateOf(base.port.toString()) }
    var user by remember { mutableStateOf(base.user) }
    var password by remember { mutableStateOf(base.password) }
    var useSsl by remember { mutableStateOf(base.useSsl) }
    var timeout by remember { mutableStateOf(base.timeoutSeconds) }
    var webmail by remember { mutableStateOf(base.webmail) }
    var showPassword by remember { mutableStateOf(false) }
    // Set by a successful ProtectionGate; after that the show-password toggle no longer asks again
    // while this dialog stays open.
    var unlocked by remember { mutableStateOf(false) }
    var askUnlock by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var showTest by remember { mutableStateOf(false) }
    // Errors show only once OK has been pressed.
    var triedSave by remember { mutableStateOf(false) }

    // OAuth2 mode depends only on the flow state, so an OAuth2 mailbox opened for editing shows
    // the password field until the flow state reads CONNECTED.
    val isOAuth = oauthFlowState == OAuthFlowState.CONNECTED
    val authMethod = if (isOAuth) AuthMethod.OAUTH2 else AuthMethod.PASSWORD
    // Because the field keeps only digits, this fallback covers an empty field or a number too
    // large for Int. For example, "" or "99999999999" with base.port 993 both give 993.
    val portNumber = port.toIntOrNull() ?: base.port
    val hostError = host.isBlank()
    val userError = user.isBlank()
    // Uses isEmpty rather than isBlank, so a password of spaces passes; in OAuth2 mode no password
    // is required at all.
    val passwordError = !isOAuth && password.isEmpty()

    // A sign-in completed in this dialog sets the provider's IMAP server, as the help text
    // promises; a saved OAuth2 mailbox keeps its own.
    var signInStarted by remember { mutableStateOf(false) }
    // Reruns whenever the flow state or the provider changes. signInStarted is set only after
    // IN_PROGRESS is seen while this dialog is open, so a CONNECTED state already present when the
    // dialog opens leaves host, port and SSL untouched. For GOOGLE the host becomes imap.gmail.com
    // and for any other provider imap.mail.yahoo.com, with port 993 and SSL on; NONE is ruled out
    // before that choice.
    LaunchedEffect(oauthFlowState, oauthFlowProvider) {
        if (oauthFlowState == OAuthFlowState.IN_PROGRESS) signInStarted = true
        if (isOAuth && signInStarted && oauthFlowProvider != OAuthProvider.NONE) {
            host = if (oauthFlowProvider == OAuthProvider.GOOGLE) "imap.gmail.com" else "imap.mail.yahoo.com"
            port = "993"
            useSsl = true
        }
    }

    // On success the gate both closes and unlocks the password, which is then shown at once.
    if (askUnlock) {
        ProtectionGate(
            settings = currentSettings,
            onSuccess = { askUnlock = false; unlocked = true; showPassword = true },
            onDismiss = { askUnlock = false },
        )
    }

    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            title = ComposableSingletonsEditMailboxDialog.authHelpTitle,
            text = ComposableSingletonsEditMailboxDialog.authHelpText,
            confirmButton = {
                TextButton(onClick = { showHelp = false }, content = ComposableSingletonsEditMailboxDialog.closeText)
            },
        )
    }

    // The empty dismiss handler keeps the test dialog open against outside taps and back; only its
    // buttons close it.
    if (showTest) {
        AlertDialog(
            onDismissRequest = {},
            title = ComposableSingletonsEditMailboxDialog.connectionTestTitle,
            text = {
                if (isTestingConnection) CircularProgressIndicator(modifier = Modifier.size(24.dp))
                else Text(testConnectionResult ?: "")
            },
            confirmButton = {
                if (isTestingConnection) {
                    // While a test runs, Stop cancels it through onCancelTest and closes the
                    // dialog in one step.
                    TextButton(
                        onClick = { onCancelTest(); showTest = false },
                        content = ComposableSingletonsEditMailboxDialog.testStopButtonContent
                    )
                } else {
                    TextButton(onClick = { showTest = false }, content = ComposableSingletonsEditMailboxDialog.testOkText)
                }
            },
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (editingMailbox == null) "Add mailbox" else "Edit mailbox") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                OutlinedTextField(
                    value = host, onValueChange = { host = it }, singleLine = true,
                    label = { Text("Host") }, isError = triedSave && hostError,
                    supportingText = if (triedSave && hostError) ComposableSingletonsEditMailboxDialog.hostRequiredText else null,
                )
                // Non-digit characters are dropped as they are typed, so pasting "99 3" gives
                // "993".
                OutlinedTextField(
                    value = port, onValueChange = { port = it.filter(Char::isDigit) }, singleLine = true,
                    label = { Text("Port") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                OutlinedTextField(
                    value = user, onValueChange = { user = it }, singleLine = true,
                    label = { Text("User") }, isError = triedSave && userError,
                    supportingText = if (triedSave && userError) ComposableSingletonsEditMailboxDialog.userRequiredText else null,
                )
                // In OAuth2 mode the field is hidden, but the password state is kept and is still
                // passed to onSave and onTestConnection.
                if (!isOAuth) {
                    // Hiding the password is never gated. Showing it goes through ProtectionGate
                    // only when protection is on, the dialog edits an existing mailbox whose
                    // stored password is not empty, and the gate has not yet succeeded here. A new
                    // mailbox, or one with no stored password, toggles directly.
                    OutlinedTextField(
                        value = password, onValueChange = { password = it }, singleLine = true,
                        label = { Text("Password") }, isError = triedSave && passwordError,
                        supportingText = if (triedSave && passwordError) ComposableSingletonsEditMailboxDialog.passwordRequiredText else null,
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            IconButton(onClick = {
                                // A stored password is shown only after the protection of the settings.
                                val guarded = currentSettings.passwordProtectionEnabled &&
                                    editingMailbox != null && editingMailbox.password.isNotEmpty()
                                if (!showPassword && guarded && !unlocked) askUnlock = true
                                else showPassword = !showPassword
                            }) {
                                Icon(
                                    if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                    contentDescription = if (showPassword) "Hide password" else "Show password",
                                )
                            }
                        },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = useSsl, onCheckedChange = { useSsl = it })
                    Text("SSL")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Timeout (s)", modifier = Modifier.weight(1f))
                    // The timeout never drops below 1 second: pressing minus at 1 keeps 1. Plus
                    // has no upper bound.
                    IconButton(
                        onClick = { timeout = (timeout - 1).coerceAtLeast(1) },
                        content = ComposableSingletonsEditMailboxDialog.minusSign
                    )
                    Text("$timeout", modifier = Modifier.width(32.dp), textAlign = TextAlign.Center)
                    IconButton(onClick = { timeout += 1 }, content = ComposableSingletonsEditMailboxDialog.plusIcon)
                }
                OutlinedTextField(
                    value = webmail, onValueChange = { webmail = it }, singleLine = true,
                    label = { Text("Webmail") },
                )
                // NONE offers sign-in with either provider. IN_PROGRESS shows the provider with a
                // spinner and a stop button wired to oauthCancel. CONNECTED names the provider
                // with a reset button wired to oauthReset. Once the state leaves CONNECTED, the
                // form falls back to password mode.
                when (oauthFlowState) {
                    OAuthFlowState.NONE -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = { oauthStart(OAuthProvider.GOOGLE) },
                            content = ComposableSingletonsEditMailboxDialog.googleButtonContent
                        )
                        OutlinedButton(
                            onClick = { oauthStart(OAuthProvider.YAHOO) },
                            content = ComposableSingletonsEditMailboxDialog.yahooButtonContent
                        )
                    }
                    OAuthFlowState.IN_PROGRESS -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        Text("  ${oauthFlowProvider.name}…", modifier = Modifier.weight(1f))
                        TextButton(onClick = oauthCancel, content = ComposableSingletonsEditMailboxDialog.oauthStopButtonContent)
                    }
                    OAuthFlowState.CONNECTED -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("OAuth2: ${oauthFlowProvider.name}", modifier = Modifier.weight(1f))
                        TextButton(onClick = oauthReset, content = ComposableSingletonsEditMailboxDialog.resetButtonContent)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The test uses the unsaved form values, including the port fallback, and no
                    // OAuth token is passed from here. The result dialog opens before the test
                    // starts, so its spinner shows while the test runs.
                    TextButton(
                        onClick = {
                            showTest = true
                            onTestConnection(host, portNumber, user, password, useSsl, timeout, authMethod, null)
                        },
                        content = ComposableSingletonsEditMailboxDialog.testButtonContent
                    )
                    TextButton(onClick = { showHelp = true }, content = ComposableSingletonsEditMailboxDialog.helpButtonContent)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    triedSave = true
                    if (!hostError && !userError && !passwordError) {
                        // Runs only after triedSave has turned on the field errors and all three
                        // checks pass. Outside OAuth2 mode the OAuth2 fields are cleared:
                        // oauthProvider becomes NONE and refreshToken becomes empty. A CONNECTED
                        // flow stores the flow's provider and refresh token instead. The dialog
                        // does not close itself here; that is left to onSave's caller.
                        onSave(
                            base.copy(
                                host = host, port = portNumber, user = user, password = password,
                                useSsl = useSsl, timeoutSeconds = timeout, webmail = webmail,
                                authMethod = authMethod,
                                oauthProvider = if (isOAuth) oauthFlowProvider else OAuthProvider.NONE,
                                refreshToken = if (isOAuth) oauthRefreshToken else "",
                            )
                        )
                    }
                },
                content = ComposableSingletonsEditMailboxDialog.okButtonContent
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsEditMailboxDialog.cancelButtonContent)
        },
    )
}
