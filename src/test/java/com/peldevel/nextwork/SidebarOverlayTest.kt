/*
 * Checks the sidebar overlay that a running routine adds as a second window, and the media volume
 * cap, and that a three-second hold on the lock ends both. Before each test, the volume is pushed
 * to the maximum and a single 1 min 30 s offline step is saved with a 50% cap and loop off. The
 * routine is then started through the PIN and the start button. Windows are counted by reading
 * WindowManagerGlobal's private mViews list, which holds one root view per attached window.
 */
package com.peldevel.nextwork

import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.peldevel.nextwork.data.model.RoutineSettings
import com.peldevel.nextwork.data.model.RoutineStep
import com.peldevel.nextwork.data.model.StepType
import com.peldevel.nextwork.service.RoutineStateHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class SidebarOverlayTest {
    @get:Rule(order = 0) val state = AppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val audio get() = app.getSystemService(AudioManager::class.java)!!
    private val lock get() = rule.onNodeWithContentDescription("Controllo Docente (Tieni premuto 3 secondi)")
    /**
     * The activity's root plus the overlay's root gives 2 while the routine runs.
     */
    private fun windows(): List<View> = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews")

    /** Raises media volume to the top, as a student would, and lets the system announce it. */
    private fun raiseVolume(): Int {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        // The broadcast stands in for the system's volume-change announcement, so anything
        // listening for it reacts as on a device.
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        rule.waitForIdle()
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    @Before
    fun startRoutineAtFullVolume() {
        val step = RoutineStep(id = "a", title = "Merenda", durationMinutes = 1, durationSeconds = 30, type = StepType.OFFLINE)
        saveRoutine(listOf(step), RoutineSettings(maxVolumePercent = 50, isLoopEnabled = false))
        raiseVolume()
        rule.enterPin("1234")
        rule.waitUntil(5000) { rule.onAllNodesWithText("Merenda").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Avvia Routine").performClick()
        startRequestedService()
    }

    @Test
    fun overlayAndVolumeCapLastUntilTheThreeSecondHold() {
        // With a 50% cap the test expects half the stream maximum in integer division; for
        // example, a maximum of 15 gives 7.
        val half = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2
        assertEquals(half, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Raising the volume again while the routine runs is pulled back to the cap.
        assertEquals(half, raiseVolume())
        assertEquals(2, windows().size)
        // 90 seconds remaining shows as "2 min" (partial minute rounded up) and as "1:30" exactly.
        rule.onNodeWithText("2 min").assertExists()
        rule.onNodeWithText("1:30").assertExists()
        rule.onNodeWithText("Fine").assertExists()

        lock.performTouchInput { down(center) }
        // The hold ends the routine while the finger is still down, and the overlay goes with it.
        rule.mainClock.advanceTimeBy(3100)
        idleUntil { !RoutineStateHolder.state.value.isRunning }
        rule.waitForIdle()
        // Back to the activity's window alone, and the volume can again go above the cap.
        assertEquals(1, windows().size)
        assertTrue(raiseVolume() > half)
    }

    @Test
    fun releasingTheLockBeforeThreeSecondsDoesNothing() {
        // A 2000 ms press followed by a release and another 2000 ms adds up to 4 s in total, but
        // never 3 s held, so the routine keeps running.
        lock.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(2000)
        lock.performTouchInput { up() }
        rule.mainClock.advanceTimeBy(2000)
        assertTrue(RoutineStateHolder.state.value.isRunning)
        assertEquals(2, windows().size)
        // The cap still holds, so raising the volume stays at half the maximum or below.
        assertFalse(raiseVolume() > audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2)
    }
}
