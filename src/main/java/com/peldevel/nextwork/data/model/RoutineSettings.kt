package com.peldevel.nextwork.data.model

/** The defaults are the values RoutineRepository reads when nothing has been saved. */
data class RoutineSettings(
    val teacherPin: String = "1234",
    val maxVolumePercent: Int = 50,
    val isLoopEnabled: Boolean = true
)
