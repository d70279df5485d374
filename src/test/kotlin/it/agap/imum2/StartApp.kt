/*
 * Prints the launched app's semantics tree as indented lines. Only in native graphics mode does it
 * also copy the window's pixels into a PNG.
 */
package it.agap.imum2

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start in its host, Robolectric (README: `mvn -B test -Dtest=StartApp`): launches
 * MainActivity from the launcher intent, prints the texts on screen and, where graphics run
 * natively, saves target/screenshot.png.
 */
class StartApp : AppTestBase() {

    @Test
    fun launch() {
        start()
        println("---- screen texts ----")
        // The tree is unmerged, so each node's own text prints on its own line instead of being
        // folded into its ancestors.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it, "") }
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, bitmap, { result ->
                    if (result == PixelCopy.SUCCESS) {
                        // For PNG the quality value 100 is ignored, since the format is lossless.
                        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("---- screenshot: target/screenshot.png")
                    }
                }, Handler(Looper.getMainLooper()))
            }
            // PixelCopy reports back through a main-looper Handler. Idling the looper runs that
            // callback before the test ends; without it, no file is written.
            ShadowLooper.idleMainLooper()
        }
    }

    private fun printTexts(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        // For example, text "Ready" with description "Refresh" prints "Ready [Refresh]". A node
        // with neither prints nothing and adds no indent, so its children stay at the parent's
        // depth.
        val line = listOfNotNull(texts, description?.let { "[$it]" }).joinToString(" ")
        if (line.isNotEmpty()) println(indent + line)
        node.children.forEach { printTexts(it, if (line.isNotEmpty()) "$indent  " else indent) }
    }
}
