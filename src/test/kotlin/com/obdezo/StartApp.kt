/*
 * Starts the app with no test seeding and reports what the first screen holds. It prints every
 * text, field value and content description in the unmerged semantics tree, indented by depth. It
 * then draws the window's decor view into a bitmap and writes it as a PNG. Nothing is asserted;
 * the output is meant to be read.
 */
package com.obdezo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The host's launcher, run by README's start command: starts the backend stand-in and the app in
 * Robolectric against it, then prints what the first screen holds and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = AppRule()

    @get:Rule
    val chain = app.chain()

    @Test
    fun start() {
        app.idle()
        printTexts(app.compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), "")
        // runCatching turns a failure to draw or write the file, such as a missing target
        // directory, into a printed line instead of a failed run.
        runCatching {
            val view = app.compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/screen.png")
        }.onFailure { println("no screenshot: $it") }
    }

    /**
     * Walks the tree depth first, adding two spaces of indent per level. Nodes without text are
     * skipped, but their children are still visited.
     */
    private fun printTexts(node: SemanticsNode, indent: String) {
        val c = node.config
        val words = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString(),
            c.getOrNull(SemanticsProperties.EditableText)?.let { "[field: $it]" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()?.let { "($it)" }
        )
        if (words.isNotEmpty()) println(indent + words.joinToString(" "))
        node.children.forEach { printTexts(it, "$indent  ") }
    }
}
