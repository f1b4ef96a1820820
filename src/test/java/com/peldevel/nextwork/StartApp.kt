/*
 * The app's start here: launches MainActivity on a landscape tablet under Robolectric and writes
 * what each window shows to target/screenshots/window<N>.png. Run it with
 *   mvn -B test -Dtest=StartApp
 * adding -Dnextwork.permissions=granted to start with both permissions, and -Dnextwork.pin=1234
 * to type that PIN on the gate. It is not matched by the test patterns, so `mvn test` skips it.
 */
package com.peldevel.nextwork

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class StartApp {
    @get:Rule(order = 0) val state = AppStateRule(granted = System.getProperty("nextwork.permissions") == "granted")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        System.getProperty("nextwork.pin")?.let { rule.enterPin(it) }
        rule.waitForIdle()
        val dir = File("target/screenshots").apply { mkdirs() }
        val roots: List<View> = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews")
        roots.filter { it.width > 0 }.forEachIndexed { i, view ->
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(dir, "window$i.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("StartApp: wrote ${File(dir, "window$i.png")}")
        }
    }
}
