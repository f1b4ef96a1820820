/*
 * Shared setup for the Robolectric tests: a known app state before MainActivity starts, and ways
 * to wait for DataStore (which answers from its own thread) and to run the routine's clock.
 */
package com.peldevel.nextwork

import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.peldevel.nextwork.data.model.RoutineSettings
import com.peldevel.nextwork.data.model.RoutineStep
import com.peldevel.nextwork.data.repository.RoutineRepository
import com.peldevel.nextwork.data.repository.routineDataStore
import com.peldevel.nextwork.service.RoutineService
import com.peldevel.nextwork.service.RoutineStateHolder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * The Robolectric application of the current test.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Package of the fake launchable app that AppStateRule installs.
 */
const val CALC_PACKAGE = "org.example.calc"

/** Empty store, no routine, one other launchable app ("Calcolatrice"), permissions as given. */
class AppStateRule(private val granted: Boolean = true) : ExternalResource() {
    /**
     * Runs before the activity rule (order 0), so MainActivity starts against an empty store, a
     * reset runtime state and the requested permissions.
     */
    override fun before() {
        runBlocking { app.routineDataStore.edit { it.clear() } }
        // RoutineStateHolder is reached statically and is shared across tests, so a running state
        // from an earlier test would otherwise carry over.
        RoutineStateHolder.reset()
        setPermissions(granted)
        val pm = shadowOf(app.packageManager)
        // nonLocalizedLabel supplies the label "Calcolatrice" without resources. The launcher
        // intent filter added below makes queryIntentActivities return this app, so
        // getInstalledLaunchableApps lists it.
        pm.installPackage(PackageInfo().apply {
            packageName = CALC_PACKAGE
            applicationInfo = ApplicationInfo().apply {
                packageName = CALC_PACKAGE
                nonLocalizedLabel = "Calcolatrice"
            }
        })
        val component = ComponentName(CALC_PACKAGE, "$CALC_PACKAGE.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}

/**
 * usageStats defaults to overlay, so setPermissions(true) grants both. MODE_ERRORED is not
 * MODE_ALLOWED, so hasUsageStatsPermission reads false.
 */
fun setPermissions(overlay: Boolean, usageStats: Boolean = overlay) {
    ShadowSettings.setCanDrawOverlays(overlay)
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
        if (usageStats) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
    )
}

/**
 * Only the volume and the loop flag are taken from settings; the stored PIN is left as it is.
 */
fun saveRoutine(steps: List<RoutineStep>, settings: RoutineSettings = RoutineSettings()) = runBlocking {
    val repository = RoutineRepository(app)
    repository.saveSteps(steps)
    repository.updateMaxVolume(settings.maxVolumePercent)
    repository.updateLoopEnabled(settings.isLoopEnabled)
}

/** Idles the main looper until [condition] holds, for at most five real seconds. */
fun idleUntil(condition: () -> Boolean) {
    // The limit uses wall-clock time because DataStore works on its own thread. The sleep gives
    // that thread time, and idling the main looper runs the main-thread callbacks that follow.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        // Fails with IllegalStateException once five seconds pass without the condition holding.
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Whole-second steps let each tick scheduled on the main looper run at its time, so the state can
 * be read between calls.
 */
fun advanceSeconds(seconds: Int) = repeat(seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** Starts the service the app asked for, as Android would, and waits until the routine runs. */
fun startRequestedService(): RoutineService {
    // Taking the recorded intent consumes it. The service is then created and given onStartCommand
    // with flags 0 and start id 1, as the system would.
    val intent = shadowOf(app).nextStartedService ?: error("no service was started")
    val service = Robolectric.buildService(RoutineService::class.java, intent).create().startCommand(0, 1).get()
    idleUntil { RoutineStateHolder.state.value.isRunning }
    return service
}

fun AndroidComposeTestRule<*, *>.enterPin(pin: String) {
    // Each digit is tapped as the keypad button whose text is that digit.
    pin.forEach { onNodeWithText(it.toString()).performClick() }
    waitForIdle()
}
