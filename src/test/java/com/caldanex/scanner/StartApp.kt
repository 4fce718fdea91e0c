/*
 * Starts WelcomeActivity under Robolectric with native graphics and waits until it has added a
 * fragment or is finishing. It then prints the texts shown and saves PNGs of its window and of
 * each DialogFragment's window under target/start. shot() lays a view out at its own size, or at
 * 1080 wide with at most 1920 high when it has no size yet, and draws it into a bitmap.
 */
package com.caldanex.scanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.fragment.app.DialogFragment
import com.caldanex.scanner.ui.activity.WelcomeActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): starts the app as Android does, prints
 * what the first screen shows and saves a screenshot of it to target/start/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // isFinishing covers a first screen that moves on without adding any fragment.
        waitFor("first screen") { welcome.supportFragmentManager.fragments.isNotEmpty() || welcome.isFinishing }
        val out = File("target/start").apply { mkdirs() }
        println("== ${welcome.javaClass.simpleName}: ${texts(welcome.window.decorView)}")
        shot(welcome.window.decorView, File(out, "welcome.png"))
        for (dialog in welcome.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()) {
            // A dialog fragment draws in its own window, not in the activity's decor view, so it
            // gets its own printout and screenshot.
            val view = dialog.dialog!!.window!!.decorView
            println("== ${dialog.javaClass.simpleName}: ${texts(view)}")
            shot(view, File(out, "${dialog.javaClass.simpleName}.png"))
        }
    }

    private fun shot(view: View, file: File) {
        val width = if (view.width > 0) view.width else 1080
        val height = if (view.height > 0) view.height else 1920
        // The width is exact, but the height is only capped, so the content decides how tall the
        // shot is.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // coerceAtLeast(1) keeps createBitmap from getting a zero height when the view measures
        // empty.
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
