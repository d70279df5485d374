/*
 * Returns a swiped row to its resting position when the shared delete-confirmation id becomes null
 * while the row still targets a dismissed side.
 */
package it.agap.imum2.ui.screens

import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
fun DismissResetEffect(dismissState: SwipeToDismissBoxState, deleteConfirmId: MutableState<String?>) {
    // Keyed on the pending id, so this block reruns whenever it changes, including when it is
    // cleared to null.
    LaunchedEffect(deleteConfirmId.value) {
        // Snap the row back once no delete confirmation is pending
        if (deleteConfirmId.value == null && dismissState.targetValue != SwipeToDismissBoxValue.Settled)
            dismissState.reset()
    }
}
