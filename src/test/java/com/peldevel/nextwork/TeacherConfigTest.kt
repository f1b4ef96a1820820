/*
 * Exercises the teacher configuration screen end to end. It covers the step form's validation,
 * editing, reordering and deleting steps, and an app step with a gallery picture. It also covers
 * the volume, loop and PIN settings, locking, and starting the routine. Saves reach DataStore off
 * the main thread, so each check reads the stored steps through a new RoutineRepository and polls
 * with idleUntil instead of asserting right after a click. The Calcolatrice app comes from
 * AppStateRule. The gallery pick is answered by handing the activity a result that carries a file
 * Uri.
 */
package com.peldevel.nextwork

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.peldevel.nextwork.data.model.RoutineSettings
import com.peldevel.nextwork.data.model.RoutineStep
import com.peldevel.nextwork.data.model.StepType
import com.peldevel.nextwork.data.repository.RoutineRepository
import com.peldevel.nextwork.service.RoutineService
import com.peldevel.nextwork.ui.MainViewModel
import com.peldevel.nextwork.util.ImageStorageHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TeacherConfigTest {
    @get:Rule(order = 0) val state = AppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val defaults = listOf("Lavoro con pennino", "Relax / Puzzle", "Pausa / Camminata")
    /**
     * Reads from storage rather than from the screen, so the assertions check what was persisted.
     */
    private fun steps() = runBlocking { RoutineRepository(app).getStepsSnapshot() }
    private fun titles() = steps().map { it.title }
    private fun waitForSaved(condition: () -> Boolean) = idleUntil(condition)

    private fun unlock(firstTitle: String) {
        rule.enterPin("1234")
        // The list appears only after the stored steps load, so the wait looks for text that
        // should be on screen; an empty routine shows its placeholder instead.
        rule.waitUntil(5000) { rule.onAllNodesWithText(firstTitle).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun addEditMoveAndDeleteSteps() {
        unlock("Lavoro con pennino")
        rule.onNodeWithText("Nuovo step").performClick()
        // Submitting the empty form shows the missing-title error; only one step is added over the
        // whole test.
        rule.onNodeWithText("Aggiungi Step").performClick()
        rule.onNodeWithText("Inserisci un titolo per lo step.").assertIsDisplayed()
        rule.onNodeWithText("App / attività").performTextInput("Merenda")
        rule.onNodeWithText("Minuti").performTextReplacement("0")
        // 0 min 4 s is below the 5-second minimum and is rejected; changing the minutes to 1 gives
        // 1 min 4 s, which is accepted.
        rule.onNodeWithText("Secondi").performTextReplacement("4")
        rule.onNodeWithText("Aggiungi Step").performClick()
        rule.onNodeWithText("La durata minima è di 5 secondi.").assertIsDisplayed()
        rule.onNodeWithText("Minuti").performTextReplacement("1")
        rule.onNodeWithText("Aggiungi Step").performClick()
        waitForSaved { titles() == defaults + "Merenda" }
        // The new step is appended after the three defaults at index 3, with minutes and seconds
        // stored separately.
        assertEquals(1 to 4, steps()[3].let { it.durationMinutes to it.durationSeconds })

        // Index 3 picks the edit button on the fourth row, the new step.
        rule.onAllNodesWithContentDescription("Modifica")[3].performClick()
        // The title field is matched as the editable node whose text is the current title.
        rule.onNode(hasSetTextAction() and hasText("Merenda")).performTextReplacement("Merenda al parco")
        rule.onNodeWithText("Salva Modifiche").performClick()
        waitForSaved { titles() == defaults + "Merenda al parco" }

        // Traced order: after moving index 3 up, [d0, d1, M, d2]. After moving index 0 down, [d1,
        // d0, M, d2]. After deleting index 0, [d0, M, d2].
        rule.onAllNodesWithContentDescription("Sposta su")[3].performClick()
        waitForSaved { titles() == listOf(defaults[0], defaults[1], "Merenda al parco", defaults[2]) }
        rule.onAllNodesWithContentDescription("Sposta giù")[0].performClick()
        waitForSaved { titles() == listOf(defaults[1], defaults[0], "Merenda al parco", defaults[2]) }
        rule.onAllNodesWithContentDescription("Elimina")[0].performClick()
        waitForSaved { titles() == listOf(defaults[0], "Merenda al parco", defaults[2]) }
    }

    @Test
    fun editsIssuedBeforeTheListIsSavedKeepEachOther() {
        saveRoutine(emptyList())
        unlock("Nessuno step: aggiungine uno per iniziare.")
        // The provider is keyed on the activity, so it returns the MainViewModel instance the
        // screen already uses.
        val viewModel = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        rule.runOnUiThread {
            viewModel.addOrUpdateStep(RoutineStep(id = "a", title = "Merenda", type = StepType.OFFLINE))
            viewModel.addOrUpdateStep(RoutineStep(id = "b", title = "Gioco", type = StepType.OFFLINE))
            viewModel.moveStepUp(1)
        }
        waitForSaved { titles() == listOf("Gioco", "Merenda") }
    }

    @Test
    fun appStepWithImageSettingsLockAndStart() {
        unlock("Lavoro con pennino")
        rule.onNodeWithText("Nuovo step").performClick()
        rule.onNodeWithText("App / attività").performTextInput("Gioco")
        rule.onNodeWithText("App (Nextwork/Esterne)").performClick()
        rule.onNodeWithText("Aggiungi Step").performClick()
        // Choosing the app type without picking an app gives the selection error.
        rule.onNodeWithText("Seleziona un'applicazione dal tablet per lo step APP.").assertIsDisplayed()
        rule.onNodeWithText("Scegli App Installata").performClick()
        rule.onNodeWithText("Calcolatrice").performClick()
        rule.onNodeWithText("Selezionata: Calcolatrice").assertIsDisplayed()

        // Three bytes are enough to compare the copy with the source byte for byte.
        val picture = File(app.cacheDir, "picked.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        rule.onNodeWithText("Cambia immagine\nda galleria").performClick()
        val activity = shadowOf(rule.activity)
        // No gallery opens under Robolectric; the test answers the recorded request with RESULT_OK
        // and a file Uri, as the picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // Waits for "Usa automatica" to appear before adding, since the image copy runs
        // asynchronously.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Usa automatica").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Aggiungi Step").performClick()
        waitForSaved { titles().size == 4 }
        val saved = steps()[3]
        assertEquals(StepType.APP to CALC_PACKAGE, saved.type to saved.appPackageName)
        // The stored path points into the step_images directory, and the copy there has the picked
        // file's exact bytes.
        val copy = File(saved.customImagePath!!)
        assertEquals("step_images", copy.parentFile!!.name)
        assertTrue(copy.readBytes().contentEquals(picture.readBytes()))
        rule.onAllNodesWithContentDescription("Elimina")[3].performClick()
        waitForSaved { titles() == defaults }
        // Deleting the step also deletes its image copy.
        assertFalse(copy.exists())

        // The volume slider is set to 80 through its SetProgress action, and the only toggle flips
        // loop from on to off, so the expected settings are ("4321", 80, false).
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Nuovo PIN (4 cifre)").performTextInput("4321")
        rule.onNodeWithText("Salva PIN").performClick()
        waitForSaved { runBlocking { RoutineRepository(app).getSettingsSnapshot() } == RoutineSettings("4321", 80, false) }

        rule.onNodeWithText("Blocca").performClick()
        // After the PIN change, the gate shows its prompt without the "(predefinito: 1234)" hint
        // seen with the default PIN.
        rule.onNodeWithText("Inserisci il PIN docente a 4 cifre").assertIsDisplayed()
        rule.enterPin("4321")
        rule.onNodeWithText("Avvia Routine").performClick()
        // Starting records a RoutineService start rather than running it.
        assertEquals(RoutineService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun startWithNoStepsStartsNothing() {
        // With no steps saved, tapping start must not start the service at all.
        saveRoutine(emptyList())
        unlock("Nessuno step: aggiungine uno per iniziare.")
        rule.onNodeWithText("Avvia Routine").performClick()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun unreadableGalleryImageGivesNoPath() = runBlocking {
        assertNull(ImageStorageHelper.copyGalleryImageToInternalStorage(app, Uri.parse("content://missing/image")))
        assertEquals(0, File(app.filesDir, "step_images").listFiles().orEmpty().size)
    }
}
