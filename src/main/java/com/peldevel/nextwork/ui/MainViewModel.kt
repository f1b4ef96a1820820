/*
 * Holds the screen state for editing and running a routine of steps, backed by RoutineRepository
 * for persisted steps and settings. Steps and settings are read as StateFlows, while permissions,
 * the installed-app list, the loading flag and the teacher unlock flag are local MutableStateFlows
 * exposed read-only. Step edits run one at a time: each copies the newest list (the one the last
 * edit saved, else the steps snapshot), changes the copy and saves the whole list back through the
 * repository, whose flow then emits the new list. Images picked
 * from the gallery are copied into internal storage first; the stored path is later removed when a
 * step is deleted or its image replaced.
 */
package com.peldevel.nextwork.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.peldevel.nextwork.data.model.InstalledAppInfo
import com.peldevel.nextwork.data.model.RoutineSettings
import com.peldevel.nextwork.data.model.RoutineStep
import com.peldevel.nextwork.data.repository.RoutineRepository
import com.peldevel.nextwork.service.RoutineService
import com.peldevel.nextwork.util.ImageStorageHelper
import com.peldevel.nextwork.util.PermissionAndAppHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val repository = RoutineRepository(appContext)

    /**
     * Shared from the repository while collected and for 5000 ms after the last collector leaves,
     * so brief gaps such as a configuration change keep one upstream collection; before the first
     * emission the value is an empty list.
     */
    val steps: StateFlow<List<RoutineStep>> =
        repository.stepsFlow.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Falls back to default RoutineSettings until the repository emits, so teacherPin and other
     * settings read here may be defaults at first.
     */
    val settings: StateFlow<RoutineSettings> =
        repository.settingsFlow.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = RoutineSettings()
        )

    /**
     * Seeded at construction and changed only by refreshPermissions, so it never updates by itself
     * after the user grants a permission elsewhere.
     */
    private val _hasOverlayPermission = MutableStateFlow(PermissionAndAppHelper.hasOverlayPermission(appContext))
    val hasOverlayPermission: StateFlow<Boolean> = _hasOverlayPermission.asStateFlow()

    private val _hasUsageStatsPermission = MutableStateFlow(PermissionAndAppHelper.hasUsageStatsPermission(appContext))
    val hasUsageStatsPermission: StateFlow<Boolean> = _hasUsageStatsPermission.asStateFlow()

    /**
     * Starts locked on every new view model; only a matching PIN sets it and only
     * lockTeacherSession clears it.
     */
    private val _isTeacherUnlocked = MutableStateFlow(false)
    val isTeacherUnlocked: StateFlow<Boolean> = _isTeacherUnlocked.asStateFlow()

    private val _installedApps = MutableStateFlow<List<InstalledAppInfo>>(emptyList())
    val installedApps: StateFlow<List<InstalledAppInfo>> = _installedApps.asStateFlow()

    private val _isLoadingApps = MutableStateFlow(false)
    val isLoadingApps: StateFlow<Boolean> = _isLoadingApps.asStateFlow()

    /**
     * steps.value lags behind a save until the repository emits, so a step edit issued before that
     * starts from the list the previous edit saved; the lock keeps edits from overlapping.
     */
    private val stepEditLock = Mutex()
    private var lastSavedSteps: List<RoutineStep>? = null

    private fun launchStepEdit(edit: suspend () -> Unit) =
        viewModelScope.launch { stepEditLock.withLock { edit() } }

    init {
        refreshPermissions()
        loadInstalledApps()
    }

    fun refreshPermissions() {
        _hasOverlayPermission.value = PermissionAndAppHelper.hasOverlayPermission(appContext)
        _hasUsageStatsPermission.value = PermissionAndAppHelper.hasUsageStatsPermission(appContext)
    }

    fun loadInstalledApps() {
        viewModelScope.launch {
            // The flag brackets the lookup so the UI can show progress; it becomes false only
            // after the list is assigned.
            _isLoadingApps.value = true
            _installedApps.value = PermissionAndAppHelper.getInstalledLaunchableApps(appContext)
            _isLoadingApps.value = false
        }
    }

    fun verifyTeacherPin(enteredPin: String): Boolean {
        val validPin = settings.value.teacherPin
        // Exact string comparison against the current settings snapshot. A wrong PIN returns false
        // without relocking an already unlocked session.
        val matched = enteredPin == validPin
        if (matched) {
            _isTeacherUnlocked.value = true
        }
        return matched
    }

    fun lockTeacherSession() {
        _isTeacherUnlocked.value = false
    }

    fun addOrUpdateStep(step: RoutineStep) {
        launchStepEdit {
            val current = (lastSavedSteps ?: steps.value).toMutableList()
            // Steps are matched by id, so an unknown id appends and a known id replaces in place,
            // keeping its position.
            val existingIndex = current.indexOfFirst { it.id == step.id }

            if (existingIndex >= 0) {
                // If we're replacing an image with a new one, delete the old one from private storage
                val oldImage = current[existingIndex].customImagePath
                if (oldImage != null && oldImage != step.customImagePath) {
                    ImageStorageHelper.deleteInternalImageIfExists(oldImage)
                }
                current[existingIndex] = step
            } else {
                current.add(step)
            }
            // The full list is written each time; the saved order is the order the UI shows.
            repository.saveSteps(current)
            lastSavedSteps = current
        }
    }

    fun deleteStep(step: RoutineStep) {
        launchStepEdit {
            val current = (lastSavedSteps ?: steps.value).toMutableList()
            // Removes every entry with this id, not only the first.
            current.removeAll { it.id == step.id }
            // Uses the image path of the passed step, not of the stored copy.
            ImageStorageHelper.deleteInternalImageIfExists(step.customImagePath)
            repository.saveSteps(current)
            lastSavedSteps = current
        }
    }

    fun moveStepUp(index: Int) {
        launchStepEdit {
            val current = (lastSavedSteps ?: steps.value).toMutableList()
            // Example: index 2 in a 4-item list moves the item to index 1, swapping it with its
            // neighbour; index 0 or an out-of-range index saves nothing.
            if (index > 0 && index < current.size) {
                val item = current.removeAt(index)
                current.add(index - 1, item)
                repository.saveSteps(current)
                lastSavedSteps = current
            }
        }
    }

    fun moveStepDown(index: Int) {
        launchStepEdit {
            val current = (lastSavedSteps ?: steps.value).toMutableList()
            // The upper bound is size - 1 so the last item cannot move further down; for size 3,
            // only indices 0 and 1 move.
            if (index >= 0 && index < current.size - 1) {
                val item = current.removeAt(index)
                current.add(index + 1, item)
                repository.saveSteps(current)
                lastSavedSteps = current
            }
        }
    }

    fun copyGalleryImageToInternalStorage(uri: Uri, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            val localPath = ImageStorageHelper.copyGalleryImageToInternalStorage(appContext, uri)
            // Called on completion with the stored path, or null when the copy produced none.
            onResult(localPath)
        }
    }

    fun updateMaxVolumePercent(percent: Int) {
        viewModelScope.launch {
            repository.updateMaxVolume(percent)
        }
    }

    fun updateLoopEnabled(enabled: Boolean) {
        viewModelScope.launch {
            repository.updateLoopEnabled(enabled)
        }
    }

    fun updateTeacherPin(newPin: String) {
        viewModelScope.launch {
            repository.updateTeacherPin(newPin)
        }
    }

    fun startRoutine() {
        // Does nothing for an empty routine, so the service starts only with at least one step.
        if (steps.value.isEmpty()) return
        RoutineService.startRoutine(appContext)
    }
}
