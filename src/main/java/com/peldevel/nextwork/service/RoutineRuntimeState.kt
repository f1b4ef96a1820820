/*
 * A snapshot of the running routine, published by RoutineService through RoutineStateHolder.
 * The default instance means no routine is running.
 */
package com.peldevel.nextwork.service

import com.peldevel.nextwork.data.model.RoutineStep

data class RoutineRuntimeState(
    val isRunning: Boolean = false,
    val isPaused: Boolean = false,
    val currentStep: RoutineStep? = null,
    val nextStep: RoutineStep? = null,
    /** True on the last step of a routine that does not loop: what follows is the end. */
    val isNextStepEnd: Boolean = false,
    val remainingSeconds: Int = 0,
    val totalSeconds: Int = 0
) {
    /** Share of the current step still to run, from 1 at its start down to 0 at its end. */
    val progressFraction: Float
        get() = if (totalSeconds > 0) remainingSeconds.toFloat() / totalSeconds else 0f

    /** The large sidebar text: whole minutes, rounded up, from 60 seconds upward, else seconds. */
    fun formattedRemainingTime(): String =
        if (remainingSeconds >= 60) "${(remainingSeconds + 59) / 60} min" else "$remainingSeconds s"

    /** The exact countdown as m:ss, for example 125 seconds as "2:05". */
    fun formattedExactCountdown(): String =
        "%d:%02d".format(remainingSeconds / 60, remainingSeconds % 60)
}
