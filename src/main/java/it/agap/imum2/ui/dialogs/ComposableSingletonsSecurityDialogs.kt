package it.agap.imum2.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button and field texts for the security dialogs. RowScope lambdas are button content; the
 * others are titles and labels.
 */
object ComposableSingletonsSecurityDialogs {
    val lambda_520116310: @Composable RowScope.() -> Unit = {
        Text("Conferma")
    }

    val lambda_20313196: @Composable RowScope.() -> Unit = {
        Text("Annulla")
    }

    val lambda_681079231: @Composable RowScope.() -> Unit = {
        Text("Crea")
    }

    /**
     * This is identical to lambda_20313196 but has its own key, because each call site gets a
     * separate lambda.
     */
    val lambda_1169126337: @Composable RowScope.() -> Unit = {
        Text("Annulla")
    }

    val lambda_1293097658: @Composable () -> Unit = {
        Text("Crea password generale")
    }

    val lambda_1181867223: @Composable () -> Unit = {
        Text("Nuova password")
    }

    val lambda_770978098: @Composable () -> Unit = {
        Text("Conferma password")
    }
}
