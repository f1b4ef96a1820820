/*
 * Drives MainActivity from the permission onboarding through the PIN gate into the teacher
 * configuration. AppStateRule runs first (order 0), so the store is empty and both permissions are
 * denied before the activity launches. The test then changes the permissions through the shadows
 * and sends the activity through a resume so the screen shows the new state.
 */
package com.peldevel.nextwork

import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val state = AppStateRule(granted = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun onboardingThenPinGateOpensTeacherConfiguration() {
        rule.onNodeWithText("Permessi necessari").assertIsDisplayed()
        // With both permissions missing, the onboarding shows two "Apri impostazioni" buttons.
        assertEquals(2, rule.onAllNodesWithText("Apri impostazioni").fetchSemanticsNodes().size)

        // Overlay granted, usage access still missing: only its button is left, and it opens its page.
        setPermissions(overlay = true, usageStats = false)
        // Dropping to STARTED and coming back to RESUMED makes the activity pass through a resume.
        // That is when the test expects the changed permissions to show.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Concesso").assertIsDisplayed()
        rule.onNodeWithText("Apri impostazioni").performClick()
        // Robolectric records the started intent instead of opening Settings, so its action can be
        // checked.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        setPermissions(overlay = true, usageStats = true)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Inserisci il PIN docente a 4 cifre (predefinito: 1234)").assertIsDisplayed()

        // A wrong PIN keeps the gate and shows the error; the default 1234 opens the
        // configuration.
        rule.enterPin("9999")
        rule.onNodeWithText("PIN non valido. Riprova.").assertIsDisplayed()
        rule.enterPin("1234")
        rule.onNodeWithText("Configurazione Routine").assertIsDisplayed()
    }
}
