/*
 * Copies images picked from the gallery into the app's internal storage, so a step keeps its
 * picture after the gallery entry is gone, and removes those copies again.
 */
package com.peldevel.nextwork.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageStorageHelper {

    /** Returns the path of the copy, or null when the image can't be read. */
    suspend fun copyGalleryImageToInternalStorage(context: Context, uri: Uri): String? {
        val dir = File(context.filesDir, "step_images")
        return withContext(Dispatchers.IO) {
            dir.mkdirs()
            val target = File(dir, "step_${UUID.randomUUID()}.img")
            try {
                val input = context.contentResolver.openInputStream(uri) ?: return@withContext null
                input.use { source -> target.outputStream().use { source.copyTo(it) } }
                target.absolutePath
            } catch (e: Exception) {
                target.delete()
                null
            }
        }
    }

    fun deleteInternalImageIfExists(path: String?) {
        if (path.isNullOrBlank()) return
        val file = File(path)
        if (file.exists()) file.delete()
    }
}
