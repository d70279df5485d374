package it.agap.imum2.ui.dialogs

import androidx.compose.runtime.Composable
import it.agap.imum2.model.AppSettings
import it.agap.imum2.model.AuthMethod
import it.agap.imum2.model.Mailbox
import it.agap.imum2.model.OAuthProvider
import it.agap.imum2.viewmodel.OAuthFlowState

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
    // PLACEHOLDER
}
