/*
 * Runs a routine in the foreground: it reads the saved steps and settings once, then counts each
 * step down second by second into RoutineStateHolder, opens the step's app (APP) or the student
 * screen (OFFLINE), caps the media volume and shows RightSidebarOverlayContent in an overlay window
 * over every app. At each step change it plays the gentle sound and, after an APP step, pauses
 * media. After the last step it starts again when loop is on; otherwise, or when the teacher holds
 * the sidebar's lock, the routine ends: state reset, overlay removed, cap lifted, MainActivity back.
 */
package com.peldevel.nextwork.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.peldevel.nextwork.MainActivity
import com.peldevel.nextwork.R
import com.peldevel.nextwork.data.model.RoutineStep
import com.peldevel.nextwork.data.model.StepType
import com.peldevel.nextwork.data.repository.RoutineRepository
import com.peldevel.nextwork.util.PermissionAndAppHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RoutineService : Service(), LifecycleOwner, SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    private lateinit var volumeLimiter: VolumeLimiterController
    private var routineJob: Job? = null
    private var overlayView: ComposeView? = null

    override fun onCreate() {
        super.onCreate()
        savedStateController.performRestore(null)
        // The overlay's composition runs only while its lifecycle owner is at least started.
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        volumeLimiter = VolumeLimiterController(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground()
        // A second start while a routine runs changes nothing.
        if (routineJob == null) {
            routineJob = lifecycleScope.launch {
                try {
                    runRoutine()
                } finally {
                    endRoutine()
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancels routineJob, whose finally block cleans up.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

    private suspend fun runRoutine() {
        val repository = RoutineRepository(applicationContext)
        val steps = repository.getStepsSnapshot()
        val settings = repository.getSettingsSnapshot()
        if (steps.isEmpty()) return

        volumeLimiter.start(settings.maxVolumePercent)
        showOverlay()
        var index = 0
        while (true) {
            val step = steps[index]
            val isLast = index == steps.lastIndex
            // With loop on, the first step follows the last; with loop off, the end does.
            val next = when {
                !isLast -> steps[index + 1]
                settings.isLoopEnabled -> steps.first()
                else -> null
            }
            val total = step.durationMinutes * 60 + step.durationSeconds
            RoutineStateHolder.updateState {
                RoutineRuntimeState(
                    isRunning = true,
                    currentStep = step,
                    nextStep = next,
                    isNextStepEnd = next == null,
                    remainingSeconds = total,
                    totalSeconds = total
                )
            }
            openStep(step)
            for (remaining in total - 1 downTo 0) {
                delay(1000L)
                RoutineStateHolder.updateState { it.copy(remainingSeconds = remaining) }
            }

            if (step.type == StepType.APP) volumeLimiter.pauseActiveMediaAndDismissPip()
            volumeLimiter.playGentleTransitionSound()
            if (next == null) break
            index = if (isLast) 0 else index + 1
        }
    }

    /** An APP step opens its app; an OFFLINE step, or an app that is gone, the student screen. */
    private fun openStep(step: RoutineStep) {
        val appIntent = if (step.type == StepType.APP) {
            step.appPackageName?.let { packageManager.getLaunchIntentForPackage(it) }
        } else null
        startActivity((appIntent ?: Intent(this, MainActivity::class.java)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun endRoutine() {
        volumeLimiter.stop()
        overlayView?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        overlayView = null
        RoutineStateHolder.reset()
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stopSelf()
    }

    /** A 110 dp strip on the right edge, full height, shown only with the overlay permission. */
    private fun showOverlay() {
        if (!PermissionAndAppHelper.hasOverlayPermission(this)) return
        val view = ComposeView(this).apply {
            setViewTreeLifecycleOwner(this@RoutineService)
            setViewTreeSavedStateRegistryOwner(this@RoutineService)
            setContent { RightSidebarOverlayContent(onLockLongPressed = { routineJob?.cancel() }) }
        }
        val params = WindowManager.LayoutParams(
            (110 * resources.displayMetrics.density).toInt(),
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.END or Gravity.TOP }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
        overlayView = view
    }

    private fun startInForeground() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Routine in corso", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Routine in corso")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "routine"
        private const val NOTIFICATION_ID = 1

        fun startRoutine(context: Context) {
            context.startForegroundService(Intent(context, RoutineService::class.java))
        }
    }
}
