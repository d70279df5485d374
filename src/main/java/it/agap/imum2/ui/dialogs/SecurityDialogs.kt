/*
 * Confirms the user, through a general password or biometrics, before a protected action.
 * CreatePasswordDialog collects a new password, and AskPasswordDialog checks one against an
 * expected value. ProtectionGate chooses between a BiometricPrompt and AskPasswordDialog, and
 * falls back to the password when the prompt ends in error. Each dialog reports only through its
 * callbacks and leaves closing to its caller.
 */
package it.agap.imum2.ui.dialogs

import androidx.activity.compose.LocalActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import it.agap.imum2.model.AppSettings

/**
 * Asks for a new general password twice; "Crea" is enabled only when both are equal and not empty.
 */
@Composable
fun CreatePasswordDialog(onCreate: (String) -> Unit, onDismiss: () -> Unit) {
    var pw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsSecurityDialogs.createPasswordTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = pw, onValueChange = { pw = it }, singleLine = true,
                    label = ComposableSingletonsSecurityDialogs.newPasswordLabel,
                    visualTransformation = PasswordVisualTransformation(),
                )
                // The mismatch mark appears only once something is typed here, so an empty
                // confirmation shows no error even though Crea stays disabled.
                OutlinedTextField(
                    value = confirm, onValueChange = { confirm = it }, singleLine = true,
                    label = ComposableSingletonsSecurityDialogs.confirmPasswordLabel,
                    visualTransformation = PasswordVisualTransformation(),
                    isError = confirm.isNotEmpty() && confirm != pw,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCreate(pw) },
                enabled = pw.isNotEmpty() && pw == confirm,
                content = ComposableSingletonsSecurityDialogs.createText
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsSecurityDialogs.createCancelText)
        },
    )
}

/**
 * Asks for the general password; a wrong one keeps the dialog open.
 */
@Composable
fun AskPasswordDialog(expected: String, onSuccess: () -> Unit, onDismiss: () -> Unit) {
    var pw by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Any edit clears the wrong-password mark. The check against expected is exact string
    // equality, and a mismatch only sets the mark, so the dialog stays open for another try.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Protezione password") },
        text = {
            OutlinedTextField(
                value = pw, onValueChange = { pw = it; wrong = false }, singleLine = true,
                label = { Text("Password generale") },
                visualTransformation = PasswordVisualTransformation(),
                isError = wrong,
                supportingText = if (wrong) { { Text("Password errata") } } else null,
            )
        },
        confirmButton = {
            TextButton(
                onClick = { if (pw == expected) onSuccess() else wrong = true },
                content = ComposableSingletonsSecurityDialogs.confirmText
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsSecurityDialogs.cancelText)
        },
    )
}

/**
 * Confirms the user before a protected action: BiometricPrompt first where biometrics are on and the
 * device can, the general password otherwise (and when the prompt ends without success).
 */
@Composable
fun ProtectionGate(settings: AppSettings, onSuccess: () -> Unit, onDismiss: () -> Unit) {
    // Null when the host is not a FragmentActivity, which BiometricPrompt needs; the gate then
    // goes straight to the password.
    val activity = LocalActivity.current as? FragmentActivity
    var askPassword by remember { mutableStateOf(false) }
    // Keyed on Unit, so the choice is made once each time the gate enters composition; later
    // changes to settings do not re-run it.
    LaunchedEffect(Unit) {
        // Either strong or weak biometrics qualify, both for the capability check and for the
        // prompt.
        val authenticators = BIOMETRIC_STRONG or BIOMETRIC_WEAK
        if (settings.biometricProtectionEnabled && activity != null &&
            BiometricManager.from(activity).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS
        ) {
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                // Only success and error are handled, so a single failed attempt leaves the prompt
                // open. Success calls onSuccess without showing the password dialog.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
                // Every error ends here, including the "Password" negative button and a user
                // cancel, and each one switches to the password dialog.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { askPassword = true }
            }
            // Callbacks run on the main executor, so the state writes above happen on the main
            // thread. The negative button text is required because device credentials are not
            // among the allowed authenticators.
            BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Protezione password")
                    .setNegativeButtonText("Password")
                    .setAllowedAuthenticators(authenticators)
                    .build()
            )
        } else {
            askPassword = true
        }
    }
    // The expected value is the stored general password from settings, and the gate's own
    // callbacks are passed straight through.
    if (askPassword) AskPasswordDialog(settings.passwordViewProtectionPassword, onSuccess, onDismiss)
}
