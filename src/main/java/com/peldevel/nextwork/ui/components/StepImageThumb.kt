/*
 * Draws a rounded thumbnail for a routine step by picking one visual from four sources in fixed
 * priority: a finish check mark, a custom photo on disk, the installed app's icon, or a vector
 * icon chosen from keywords in the step title. The two lookups that touch the disk and the package
 * manager are cached with remember, keyed on the step fields they read. Only when both come back
 * null does the title keyword matching in the two private helpers decide the icon and its tint.
 */
package com.peldevel.nextwork.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.peldevel.nextwork.data.model.RoutineStep
import com.peldevel.nextwork.data.model.StepType
import com.peldevel.nextwork.util.PermissionAndAppHelper
import java.io.File

/**
 * A null step is allowed; it skips both lookups and ends in the default icon and blue tint.
 */
@Composable
fun StepImageThumb(
    step: RoutineStep?,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(16.dp),
    iconSize: Dp = 48.dp,
    isFinishCard: Boolean = false
) {
    // Read once per composition so the same context serves the app icon lookup and both image
    // requests.
    val context = LocalContext.current

    // Memorizziamo l'accesso al disco e al PackageManager tra le ricomposizioni
    val customFile = remember(step?.customImagePath) {
        // The key is the path alone, so replacing a file's contents at the same path is not
        // rechecked until the path changes.
        val path = step?.customImagePath
        if (path != null) {
            val file = File(path)
            // A missing or zero-length file yields null, so the thumbnail falls through to the app
            // icon or the semantic icon instead of an empty image.
            if (file.exists() && file.length() > 0L) file else null
        } else null
    }

    val appIconDrawable = remember(step?.type, step?.appPackageName) {
        // Only APP steps with a non-blank package name are looked up; a null result from the
        // helper also falls through to the semantic icon.
        if (step?.type == StepType.APP && !step.appPackageName.isNullOrBlank()) {
            PermissionAndAppHelper.loadAppIcon(context, step.appPackageName)
        } else null
    }

    // Clipping comes before the background, so the light fill follows the shape's rounded corners.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color(0xFFE8F0FE)),
        contentAlignment = Alignment.Center
    ) {
        // Branches are tested in order and the first match wins, so a finish card shows the check
        // mark even when the step has a photo or an app icon.
        when {
            // Priorità 1: Card Speciale di Chiusura (Check verde)
            isFinishCard -> {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = "Fine",
                    modifier = Modifier.size(iconSize),
                    tint = Color(0xFF2E7D32) // Green
                )
            }

            // Priorità 2: Foto personalizzata
            customFile != null -> {
                // Crop fills the whole box and trims the photo's overflow to the clipped shape.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(customFile)
                        .crossfade(true)
                        .build(),
                    contentDescription = step?.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            // Priorità 3: Icona nativa dell'app Android installata
            appIconDrawable != null -> {
                // Fit with padding keeps the whole app icon visible inside the box.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(appIconDrawable)
                        .crossfade(true)
                        .build(),
                    contentDescription = step?.appName ?: step?.title,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp), // Un piccolo respiro estetico attorno all'icona dell'app
                    contentScale = ContentScale.Fit
                )
            }

            // Priorità 4: Icona Vettoriale Semantica in base al titolo
            else -> {
                Icon(
                    imageVector = chooseSemanticIcon(step),
                    contentDescription = step?.title,
                    modifier = Modifier.size(iconSize),
                    tint = chooseSemanticColor(step)
                )
            }
        }
    }
}

private fun chooseSemanticIcon(step: RoutineStep?): ImageVector {
    if (step == null) return Icons.Default.SelfImprovement
    // An APP step only gets here when no app icon could be loaded, so it gets the generic apps
    // glyph whatever its title says.
    if (step.type == StepType.APP) return Icons.Default.Apps

    // The title is lowercased so matching ignores case, and the keywords are word stems. The first
    // branch wins: "Pausa pranzo" contains "pausa", so it gets the walking icon, not the
    // restaurant one.
    val t = step.title.lowercase()
    return when {
        t.contains("cammin") || t.contains("pausa") || t.contains("uscita") -> Icons.AutoMirrored.Filled.DirectionsWalk
        t.contains("colazion") || t.contains("merend") || t.contains("pranzo") -> Icons.Default.Restaurant
        t.contains("puzzle") || t.contains("gioc") || t.contains("relax") -> Icons.Default.Extension
        t.contains("pennin") || t.contains("pregraf") || t.contains("lavor") || t.contains("scritt") -> Icons.Default.Edit
        else -> Icons.Default.SelfImprovement
    }
}

private fun chooseSemanticColor(step: RoutineStep?): Color {
    if (step == null) return Color(0xFF1565C0) // Blue

    // The colour keywords are a shorter list than the icon ones, so a title like "Gioco" gets the
    // puzzle icon with the default blue tint.
    val t = step.title.lowercase()
    return when {
        t.contains("cammin") || t.contains("pausa") -> Color(0xFF2E7D32) // Green
        t.contains("colazion") || t.contains("merend") -> Color(0xFFEF6C00) // Orange
        t.contains("puzzle") || t.contains("relax") -> Color(0xFF6A1B9A)   // Purple
        else -> Color(0xFF1565C0) // Blue
    }
}
