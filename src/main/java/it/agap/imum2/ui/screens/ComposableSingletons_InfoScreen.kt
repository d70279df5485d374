/*
 * Holds one shared composable that draws the launcher drawable filling its parent with
 * ContentScale.Fit, so the image scales to fit the caller's bounds without cropping.
 */
package it.agap.imum2.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import it.agap.imum2.R

object ComposableSingletons_InfoScreen {
    val appIcon: @Composable () -> Unit = {
        Image(
            painter = painterResource(
                id = R.drawable.ic_launcher_playstore
            ), contentDescription = "App icon",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}
