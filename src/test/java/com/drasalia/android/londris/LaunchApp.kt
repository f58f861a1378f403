package com.drasalia.android.londris

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): starts the app's launcher against the
 * stand-in backend, follows the screens it opens by itself, then prints the last screen's texts
 * and saves it as target/screen.png.
 */
class LaunchApp : AppTestSupport() {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        var screen: Activity = launch(StartActivity::class.java)
        while (true) {
            settle(screen)
            val next = shadowOf(screen).nextStartedActivity ?: break
            screen = launch(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val root = screen.window.decorView
        println("Screen: ${screen.javaClass.simpleName} \"${screen.title}\"")
        screenTexts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }
}
