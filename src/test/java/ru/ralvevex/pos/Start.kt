/*
 * Starts MainActivity under Robolectric against the stub server and writes its first screen as a
 * PNG, to the path in the start.picture system property or else target/start.png. Native graphics
 * mode makes the drawing produce real pixels.
 */
package ru.ralvevex.pos

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStoreProvider
import stubs.VenueServer

/**
 * The start: MainActivity under Robolectric against the replacement server; a picture of its screen
 * goes to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
class Start {
    @Test fun start() {
        AndroidKeyStoreProvider.install()
        VenueServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs pending main-thread work so the screen is drawn with what has loaded.
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        // The decor view is already laid out by setup(), so its size is the window's.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(System.getProperty("start.picture", "target/start.png")).outputStream().use {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
