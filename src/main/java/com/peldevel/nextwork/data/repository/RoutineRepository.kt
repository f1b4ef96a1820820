/*
 * Stores a routine's step list and its settings in the routineDataStore preferences store. The
 * steps live under one key as a JSON string: stepsFlow parses it on every emission, and saveSteps
 * replaces it whole. Each setting has its own key and is read with a default. Because both flows
 * map the same data source, any edit makes both emit again. The snapshot methods give one-off
 * reads of the current values.
 */
package com.peldevel.nextwork.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.peldevel.nextwork.data.model.RoutineSettings
import com.peldevel.nextwork.data.model.RoutineStep
import com.peldevel.nextwork.data.model.StepType
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class RoutineRepository(private val context: Context) {

    companion object {
        private val KEY_STEPS_JSON = stringPreferencesKey("steps_json")
        private val KEY_TEACHER_PIN = stringPreferencesKey("teacher_pin")
        private val KEY_MAX_VOLUME_PERCENT = intPreferencesKey("max_volume_percent")
        private val KEY_IS_LOOP_ENABLED = booleanPreferencesKey("is_loop_enabled")
    }

    // Flow reattivo dello stato della scaletta
    val stepsFlow: Flow<List<RoutineStep>> = context.routineDataStore.data.map { prefs ->
        val json = prefs[KEY_STEPS_JSON]
        // A missing key means nothing has been saved yet. Until saveSteps runs, the defaults are
        // rebuilt on every emission, each time with fresh random ids.
        if (json == null) defaultInitialSteps() else parseStepsJson(json)
    }

    // Flow reattivo delle impostazioni parametriche
    val settingsFlow: Flow<RoutineSettings> = context.routineDataStore.data.map { prefs ->
        RoutineSettings(
            teacherPin = prefs[KEY_TEACHER_PIN] ?: "1234",
            maxVolumePercent = (prefs[KEY_MAX_VOLUME_PERCENT] ?: 50).coerceIn(10, 100),
            isLoopEnabled = prefs[KEY_IS_LOOP_ENABLED] ?: true
        )
    }

    suspend fun getStepsSnapshot(): List<RoutineStep> {
        // first() suspends until the store emits its current value, then stops collecting.
        return stepsFlow.first()
    }

    suspend fun getSettingsSnapshot(): RoutineSettings {
        return settingsFlow.first()
    }

    suspend fun saveSteps(steps: List<RoutineStep>) {
        // The whole list is written as the routine. An empty list is stored as "[]" and reads back
        // as empty, not as the defaults.
        context.routineDataStore.edit { prefs ->
            prefs[KEY_STEPS_JSON] = serializeStepsJson(steps)
        }
    }

    suspend fun updateMaxVolume(percent: Int) {
        // Clamped here, and settingsFlow clamps again on read with 50 as the default. For example,
        // 150 is stored as 100 and 5 is stored as 10.
        context.routineDataStore.edit { prefs ->
            prefs[KEY_MAX_VOLUME_PERCENT] = percent.coerceIn(10, 100)
        }
    }

    suspend fun updateLoopEnabled(enabled: Boolean) {
        context.routineDataStore.edit { prefs ->
            prefs[KEY_IS_LOOP_ENABLED] = enabled
        }
    }

    suspend fun updateTeacherPin(newPin: String) {
        // Accepts only exactly four characters that all pass Char.isDigit, which also accepts
        // non-Latin digits. Any other input is ignored, so the previous PIN, or "1234", stays in
        // effect.
        if (newPin.length == 4 && newPin.all { it.isDigit() }) {
            context.routineDataStore.edit { prefs ->
                prefs[KEY_TEACHER_PIN] = newPin
            }
        }
    }

    // Scaletta base di esempio per i primi avvii
    private fun defaultInitialSteps(): List<RoutineStep> {
        // Three offline steps of 10, 20 and 10 minutes, with new UUIDs on each call.
        return listOf(
            RoutineStep(
                id = UUID.randomUUID().toString(),
                title = "Lavoro con pennino",
                durationMinutes = 10,
                durationSeconds = 0,
                type = StepType.OFFLINE
            ),
            RoutineStep(
                id = UUID.randomUUID().toString(),
                title = "Relax / Puzzle",
                durationMinutes = 20,
                durationSeconds = 0,
                type = StepType.OFFLINE
            ),
            RoutineStep(
                id = UUID.randomUUID().toString(),
                title = "Pausa / Camminata",
                durationMinutes = 10,
                durationSeconds = 0,
                type = StepType.OFFLINE
            )
        )
    }

    // --- Serializzazione manuale ---

    private fun serializeStepsJson(steps: List<RoutineStep>): String {
        val array = JSONArray()
        steps.forEach { step ->
            val obj = JSONObject()
            obj.put("id", step.id)
            obj.put("title", step.title)
            obj.put("durationMinutes", step.durationMinutes)
            obj.put("durationSeconds", step.durationSeconds)
            obj.put("type", step.type.name)
            // JSONObject.NULL keeps the key present as JSON null, because putting a Kotlin null
            // would remove the key. The parser's isNull checks read it back as null.
            obj.put("appPackageName", step.appPackageName ?: JSONObject.NULL)
            obj.put("appName", step.appName ?: JSONObject.NULL)
            obj.put("customImagePath", step.customImagePath ?: JSONObject.NULL)
            array.put(obj)
        }
        return array.toString()
    }

    private fun parseStepsJson(jsonStr: String): List<RoutineStep> {
        return try {
            val array = JSONArray(jsonStr)
            val list = mutableListOf<RoutineStep>()
            for (i in 0 until array.length()) {
                // An element that is not an object makes getJSONObject throw. The outer catch then
                // replaces the whole list with the defaults.
                val obj = array.getJSONObject(i)
                val typeStr = obj.optString("type", "OFFLINE")
                // valueOf throws for an unknown name. Catching that here maps only this step to
                // OFFLINE instead of discarding the list.
                val type = try {
                    StepType.valueOf(typeStr)
                } catch (e: Throwable) {
                    StepType.OFFLINE
                }
                
                // isNull is true for both a missing key and JSON null. Blank strings also become
                // null, so "" reads back as null.
                val pkg = if (obj.isNull("appPackageName")) null else obj.optString("appPackageName").takeIf { it.isNotBlank() }
                val app = if (obj.isNull("appName")) null else obj.optString("appName").takeIf { it.isNotBlank() }
                val img = if (obj.isNull("customImagePath")) null else obj.optString("customImagePath").takeIf { it.isNotBlank() }

                // Missing fields take defaults: a new random id, the title "Attività", 10 minutes
                // and 0 seconds.
                list.add(
                    RoutineStep(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        title = obj.optString("title", "Attività"),
                        durationMinutes = obj.optInt("durationMinutes", 10),
                        durationSeconds = obj.optInt("durationSeconds", 0),
                        type = type,
                        appPackageName = pkg,
                        appName = app,
                        customImagePath = img
                    )
                )
            }
            list
        } catch (e: Exception) {
            // The bad string stays stored, so every read falls back again until saveSteps
            // overwrites it.
            defaultInitialSteps() // Fallback in caso di corruzione o parsing error
        }
    }
}
