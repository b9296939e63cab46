/*
 * Builds each screen from the intent the previous one started, runs the main looper for a fixed
 * time, then draws the decor view into a bitmap. The launcher is drawn at once, and every later
 * screen is drawn after its SETTLE_MILLIS wait.
 */
package com.lanvavel.moonlight

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.lanvavel.moonlight.activities.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs the app as Android would, under Robolectric, against the
 * game-server stand-in. It launches the launcher activity with no stored keys, follows each
 * activity the app starts, and writes a PNG of each screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    @Test
    fun start() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views have a size to draw.
        var activity: Activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        screenshot(activity)
        repeat(SCREENS) {
            activity = launch<Activity>(nextStartedActivity()).get()
            val settled = System.currentTimeMillis() + SETTLE_MILLIS
            // The condition only watches the clock, so this idles the main looper for
            // SETTLE_MILLIS, which must stay under waitUntil's 10 s default timeout.
            waitUntil { System.currentTimeMillis() > settled }
            screenshot(activity)
        }
    }

    private fun screenshot(activity: Activity) {
        val root = activity.window.decorView
        // Before layout the decor view can measure 0 by 0, which createBitmap rejects, so each
        // side is at least 1 pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Named after the activity class, so a second visit to the same screen overwrites its
        // picture.
        val file = File("target/screens/${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${activity.javaClass.simpleName} -> ${file.absolutePath}")
    }

    private companion object {
        /** Screens followed after the launcher: with no keys, the login screen. */
        const val SCREENS = 1
        /** Time the app gets to load a screen's data before it is drawn. */
        const val SETTLE_MILLIS = 3000L
    }
}
