package com.peldevel.nextwork.data.model

/** An installed app with a launcher activity, as offered by the app picker. */
data class InstalledAppInfo(
    val packageName: String,
    val appName: String
)
