/*
 * Lets the teacher pick the installed app that an APP step opens. It shows a progress indicator
 * while the list is loading, a line when no app was found, and otherwise one row per app with its
 * icon and name. Choosing a row goes to onSelect; closing goes to onDismiss.
 */
package com.peldevel.nextwork.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.peldevel.nextwork.data.model.InstalledAppInfo
import com.peldevel.nextwork.util.PermissionAndAppHelper

/**
 * Holds no state of its own: the caller owns the list and the loading flag, and a new value of
 * either switches the body on the next recomposition. Choosing a row calls only onSelect and never
 * onDismiss, so the dialog stays on screen until the caller stops composing it.
 */
@Composable
fun AppSelectorDialog(
    installedApps: List<InstalledAppInfo>,
    isLoadingApps: Boolean,
    onSelect: (InstalledAppInfo) -> Unit,
    onDismiss: () -> Unit,
) {
    // The platform Dialog calls onDismissRequest on back press or a tap outside the card, so those
    // gestures reach the same onDismiss as the Chiudi button.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.width(460.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 12.dp),
        ) {
            Column(modifier = Modifier.padding(22.dp)) {
                Text(
                    text = "Scegli un'applicazione",
                    color = Color(0xFF0F172A),
                    fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Order matters here: loading is tested first, so an empty list that is still
                // loading shows the spinner. The "no app" line appears only once loading has ended
                // with nothing found. A non-empty list scrolls inside at most 420 dp, which keeps
                // the close button reachable.
                when {
                    isLoadingApps -> Box(
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                    installedApps.isEmpty() -> Text(
                        text = "Nessuna app installata trovata.",
                        color = Color(0xFF64748B),
                        fontSize = 14.sp,
                    )
                    else -> LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                        // Keying rows by packageName keeps each row, and its remembered icon,
                        // attached to the same app when the list changes. LazyColumn requires keys
                        // to be unique, so installedApps must not hold the same package twice.
                        items(installedApps, key = { it.packageName }) { app ->
                            AppRow(app = app, onClick = { onSelect(app) })
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                // In the Column scope, align(Alignment.End) moves only this button to the right
                // edge; the title and the list stay left-aligned.
                OutlinedButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("Chiudi")
                }
            }
        }
    }
}

/**
 * One clickable row for an app. The whole row, including its padding, is the touch target, so a
 * tap anywhere on it selects the app.
 */
@Composable
private fun AppRow(
    app: InstalledAppInfo,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // The icon is loaded during composition, but only when the row's package changes.
    // Recompositions of the same row reuse the remembered result instead of calling loadAppIcon
    // again.
    val icon = remember(app.packageName) { PermissionAndAppHelper.loadAppIcon(context, app.packageName) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The loaded icon is handed to Coil as its model. The description is null because the app
        // name beside it already labels the row.
        AsyncImage(model = icon, contentDescription = null, modifier = Modifier.size(40.dp))
        Text(app.appName, color = Color(0xFF0F172A), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
