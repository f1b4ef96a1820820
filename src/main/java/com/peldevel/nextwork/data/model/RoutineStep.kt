/*
 * One timed step of a routine. A new step lasts 10 minutes and 0 seconds, as in the step editor;
 * the app fields are set only for APP steps, and customImagePath points to a copy in internal
 * storage.
 */
package com.peldevel.nextwork.data.model

data class RoutineStep(
    val id: String,
    val title: String,
    val durationMinutes: Int = 10,
    val durationSeconds: Int = 0,
    val type: StepType,
    val appPackageName: String? = null,
    val appName: String? = null,
    val customImagePath: String? = null
)
