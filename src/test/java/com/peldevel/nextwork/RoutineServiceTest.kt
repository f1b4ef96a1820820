/*
 * Runs the routine service together with the MainActivity UI on a landscape tablet configuration.
 * Robolectric only records service starts, so startRequestedService builds and starts
 * RoutineService from the recorded intent. advanceSeconds moves the main looper one second at a
 * time so each countdown tick can be read from RoutineStateHolder. Both steps last 5 seconds: an
 * offline step and an app step that opens the Calcolatrice package installed by AppStateRule.
 */
package com.peldevel.nextwork

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.peldevel.nextwork.data.model.RoutineSettings
import com.peldevel.nextwork.data.model.RoutineStep
import com.peldevel.nextwork.data.model.StepType
import com.peldevel.nextwork.service.RoutineRuntimeState
import com.peldevel.nextwork.service.RoutineService
import com.peldevel.nextwork.service.RoutineStateHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class RoutineServiceTest {
    @get:Rule(order = 0) val state = AppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val snack = RoutineStep(id = "a", title = "Merenda", durationMinutes = 0, durationSeconds = 5, type = StepType.OFFLINE)
    private val calc = RoutineStep(id = "b", title = "Conti", durationMinutes = 0, durationSeconds = 5, type = StepType.APP,
        appPackageName = CALC_PACKAGE, appName = "Calcolatrice")
    /**
     * A getter, so each read returns the latest state rather than the one at construction.
     */
    private val current get() = RoutineStateHolder.state.value

    @Test
    fun routineRunsItsStepsInOrderAndEndsOnTheTeacherScreens() {
        saveRoutine(listOf(snack, calc), RoutineSettings(isLoopEnabled = false))
        rule.enterPin("1234")
        // The step list loads asynchronously from DataStore, so the test waits for the first title
        // before tapping start.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Merenda").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Avvia Routine").performClick()
        startRequestedService()

        rule.onNodeWithText("ORA FACCIAMO").assertIsDisplayed()
        rule.onNodeWithText("Merenda").assertIsDisplayed()
        // For the offline step the test expects MainActivity itself to be launched.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(5, current.remainingSeconds)
        advanceSeconds(1)
        assertEquals(4, current.remainingSeconds)

        // Four more ticks use up the first step (5 → 1 → 0), so the app step becomes current. With
        // loop off it is the last step, so the next step is the end, and its package is launched.
        advanceSeconds(4)
        assertEquals(calc, current.currentStep)
        assertTrue(current.isNextStepEnd)
        assertEquals(CALC_PACKAGE, shadowOf(app).nextStartedActivity.`package`)

        // When the last step's 5 seconds run out with loop off, the routine stops and the teacher
        // configuration is shown again.
        advanceSeconds(5)
        assertFalse(current.isRunning)
        rule.onNodeWithText("Configurazione Routine").assertIsDisplayed()
    }

    @Test
    fun withLoopTheFirstStepFollowsTheLast() {
        saveRoutine(listOf(snack, calc), RoutineSettings(isLoopEnabled = true))
        // Starts through the companion call, skipping the UI and the PIN.
        RoutineService.startRoutine(app)
        startRequestedService()
        assertEquals(snack to calc, current.currentStep to current.nextStep)

        advanceSeconds(5)
        assertEquals(calc to snack, current.currentStep to current.nextStep)
        assertFalse(current.isNextStepEnd)
        // With loop on, the end of the last step wraps back to the first step instead of stopping.
        advanceSeconds(5)
        assertTrue(current.isRunning)
        assertEquals(snack, current.currentStep)
    }

    @Test
    fun remainingTimeFormats() {
        // 125 of 250 seconds. The rough text rounds the partial minute up: 125 s is about 2.08
        // min, shown as "3 min". The exact countdown is m:ss, "2:05". Half of the total gives 0.5.
        // Under a minute, the rough text switches to seconds.
        val state = RoutineRuntimeState(isRunning = true, remainingSeconds = 125, totalSeconds = 250)
        assertEquals("3 min", state.formattedRemainingTime())
        assertEquals("2:05", state.formattedExactCountdown())
        assertEquals(0.5f, state.progressFraction)
        assertEquals("59 s", state.copy(remainingSeconds = 59).formattedRemainingTime())
    }
}
