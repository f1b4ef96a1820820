/*
 * Checks RoutineRepository against the real DataStore. Steps and settings written by one instance
 * must be read back by a new one, and invalid settings must be ignored or clamped. Stored steps
 * that do not parse must fall back to the three defaults. AppStateRule clears the store before
 * each test, so each test begins from an empty store.
 */
package com.peldevel.nextwork

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.peldevel.nextwork.data.model.RoutineSettings
import com.peldevel.nextwork.data.model.RoutineStep
import com.peldevel.nextwork.data.model.StepType
import com.peldevel.nextwork.data.repository.RoutineRepository
import com.peldevel.nextwork.data.repository.routineDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutineRepositoryTest {
    @get:Rule val state = AppStateRule()

    private val defaultTitles = listOf("Lavoro con pennino", "Relax / Puzzle", "Pausa / Camminata")

    @Test
    fun stepsAndSettingsSurviveARestart() = runBlocking {
        // An empty store yields the three default steps.
        assertEquals(defaultTitles, RoutineRepository(app).getStepsSnapshot().map { it.title })

        val steps = listOf(
            RoutineStep(id = "a", title = "Merenda", durationMinutes = 0, durationSeconds = 30, type = StepType.OFFLINE),
            RoutineStep(id = "b", title = "YouTube", type = StepType.APP, appPackageName = "com.example.video",
                appName = "Video", customImagePath = "/data/img.png")
        )
        RoutineRepository(app).apply {
            saveSteps(steps)
            updateMaxVolume(70)
            updateLoopEnabled(false)
            updateTeacherPin("4321")
        }

        // A new instance created after the writes stands for an app restart.
        val restarted = RoutineRepository(app)
        assertEquals(steps, restarted.getStepsSnapshot())
        // The constructor arguments are, in order, the PIN, the maximum volume percent and the
        // loop flag.
        assertEquals(RoutineSettings("4321", 70, false), restarted.getSettingsSnapshot())
    }

    @Test
    fun settingRulesKeepOnlyValidValues() = runBlocking {
        val repository = RoutineRepository(app)
        // A PIN that is too short, too long or not all digits is ignored each time, so the default
        // "1234" remains.
        listOf("12", "12345", "12a4").forEach { repository.updateTeacherPin(it) }
        assertEquals("1234", repository.getSettingsSnapshot().teacherPin)

        // The volume is clamped into 10..100: 150 becomes 100 and 5 becomes 10.
        repository.updateMaxVolume(150)
        assertEquals(100, repository.getSettingsSnapshot().maxVolumePercent)
        repository.updateMaxVolume(5)
        assertEquals(10, repository.getSettingsSnapshot().maxVolumePercent)
    }

    @Test
    fun storedStepsThatAreNotJsonGiveTheDefaults() = runBlocking {
        // Writes straight into the "steps_json" key, past the repository, to store text that does
        // not parse.
        app.routineDataStore.edit { it[stringPreferencesKey("steps_json")] = "{not json" }
        assertEquals(defaultTitles, RoutineRepository(app).getStepsSnapshot().map { it.title })

        // An empty list that was saved on purpose stays empty, unlike unparseable data, which
        // gives the defaults.
        RoutineRepository(app).saveSteps(emptyList())
        assertEquals(emptyList<RoutineStep>(), RoutineRepository(app).getStepsSnapshot())
    }
}
