/*
 * Holds one process-wide routine runtime state, exposed read-only and changed only through these
 * functions.
 */
package com.peldevel.nextwork.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Singleton that holds the live runtime state of the currently-executing routine.
 */
object RoutineStateHolder {

    private val _state = MutableStateFlow(RoutineRuntimeState())
    val state: StateFlow<RoutineRuntimeState> = _state.asStateFlow()

    fun updateState(transform: (RoutineRuntimeState) -> RoutineRuntimeState) {
        // The transform may rerun if another writer changed the value meanwhile, so it should be
        // side-effect free.
        _state.update(transform)
    }

    fun reset() {
        // Replaces the state with a freshly constructed default instance.
        _state.value = RoutineRuntimeState()
    }
}
