/*
 * Root composable that picks which full screen to show from shared state: a running routine always
 * shows the student screen; otherwise missing permissions, then a locked teacher session, gate
 * access to the configuration screen. State arrives as flows from MainViewModel and the singleton
 * RoutineStateHolder, so any emission recomposes and can switch screens. User actions are
 * forwarded to the view model and come back only through those flows.
 */
package com.peldevel.nextwork

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.peldevel.nextwork.service.RoutineStateHolder
import com.peldevel.nextwork.ui.MainViewModel
import com.peldevel.nextwork.ui.screens.PermissionsOnboardingScreen
import com.peldevel.nextwork.ui.screens.StudentOfflineScreen
import com.peldevel.nextwork.ui.screens.TeacherConfigScreen
import com.peldevel.nextwork.ui.screens.TeacherPinGateScreen

/** The launcher activity: it hosts NextWorkRootApp, which picks the screen from state. */
class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { NextWorkRootApp(viewModel) }
    }
}

@Composable
private fun NextWorkRootApp(viewModel: MainViewModel) {
    val lifecycleOwner = LocalLifecycleOwner.current

    // Observar eventos de Resume del Sistema Operativo para refrescar directamente los permisos
    DisposableEffect(lifecycleOwner) {
        // Overlay and usage-stats access are granted in system settings outside the app, so they
        // are rechecked whenever the app returns to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refreshPermissions()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer stops callbacks after this composable leaves, or when the
        // lifecycle owner changes and the effect is re-created.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Observadores desde el ViewModel y el Holder
    val runtimeState by RoutineStateHolder.state.collectAsState()
    // Every flow is collected up front, whatever branch is shown, so a change in any of them
    // recomposes and can switch screens.
    val hasOverlay by viewModel.hasOverlayPermission.collectAsState()
    val hasUsageStats by viewModel.hasUsageStatsPermission.collectAsState()
    val isTeacherUnlocked by viewModel.isTeacherUnlocked.collectAsState()
    val steps by viewModel.steps.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val installedApps by viewModel.installedApps.collectAsState()
    val isLoadingApps by viewModel.isLoadingApps.collectAsState()

    // 1. Rutina en curso: pantalla del alumno
    if (runtimeState.isRunning) {
        // Checked before permissions and PIN, so a running routine is never hidden by onboarding
        // or the teacher screens.
        StudentOfflineScreen(currentStep = runtimeState.currentStep)
    } 
    // 2. Permisos, PIN del docente y configuración
    else {
        // Both permissions are required; missing either one shows onboarding, even if the teacher
        // session is already unlocked.
        if (!hasOverlay || !hasUsageStats) {
            PermissionsOnboardingScreen(
                hasOverlayPermission = hasOverlay,
                hasUsageStatsPermission = hasUsageStats
            )
        } else {
            if (!isTeacherUnlocked) {
                // The entered PIN goes to the view model; success is seen only when
                // isTeacherUnlocked emits true.
                TeacherPinGateScreen(
                    currentPin = settings.teacherPin,
                    onVerifyPin = { enteredPin -> viewModel.verifyTeacherPin(enteredPin) }
                )
            } else {
                // Edits are forwarded to the view model and show up again through steps and
                // settings; after startRoutine, the student screen appears only once
                // RoutineStateHolder reports isRunning.
                TeacherConfigScreen(
                    steps = steps,
                    settings = settings,
                    installedApps = installedApps,
                    isLoadingApps = isLoadingApps,
                    onAddOrUpdateStep = { step -> viewModel.addOrUpdateStep(step) },
                    onDeleteStep = { step -> viewModel.deleteStep(step) },
                    onMoveUp = { index -> viewModel.moveStepUp(index) },
                    onMoveDown = { index -> viewModel.moveStepDown(index) },
                    onCopyGalleryImageToInternalStorage = { uri, onResult -> viewModel.copyGalleryImageToInternalStorage(uri, onResult) },
                    onMaxVolumeChanged = { volume -> viewModel.updateMaxVolumePercent(volume) },
                    onLoopEnabledChanged = { enabled -> viewModel.updateLoopEnabled(enabled) },
                    onUpdatePin = { newPin -> viewModel.updateTeacherPin(newPin) },
                    onLockConfig = { viewModel.lockTeacherSession() },
                    onStartRoutine = { viewModel.startRoutine() }
                )
            }
        }
    }
}
