package com.peldevel.nextwork.data.model

/** OFFLINE steps are shown on the student screen; APP steps open an installed app. */
enum class StepType {
    OFFLINE,
    APP
}
