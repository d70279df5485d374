/*
 * Holds text-only composable lambdas in one singleton for the security dialogs, each created once.
 * The `RowScope` ones serve as button content, and the no-receiver ones serve as titles and field
 * labels.
 */
package it.agap.imum2.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSecurityDialogs {
    /**
     * Button content for confirming.
     */
    val confirmText: @Composable RowScope.() -> Unit = {
        Text("Conferma")
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("Annulla")
    }

    /**
     * Button content for the create action, used alongside `createCancelText`.
     */
    val createText: @Composable RowScope.() -> Unit = {
        Text("Crea")
    }

    /**
     * This is identical to cancelText but is its own instance, one for each call site.
     */
    val createCancelText: @Composable RowScope.() -> Unit = {
        Text("Annulla")
    }

    /**
     * No receiver, so it fits a dialog title slot.
     */
    val createPasswordTitle: @Composable () -> Unit = {
        Text("Crea password generale")
    }

    /**
     * No receiver, so these two fit field label slots.
     */
    val newPasswordLabel: @Composable () -> Unit = {
        Text("Nuova password")
    }

    val confirmPasswordLabel: @Composable () -> Unit = {
        Text("Conferma password")
    }
}
