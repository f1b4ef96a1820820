package com.peldevel.nextwork.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences store of the app, holding the routine's steps and settings. */
val Context.routineDataStore: DataStore<Preferences> by preferencesDataStore(name = "routine_settings")
