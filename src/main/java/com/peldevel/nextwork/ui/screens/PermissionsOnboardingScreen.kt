/*
 * Asks for the two permissions the routine needs before the teacher area opens: drawing over other
 * apps (for the sidebar) and usage access. Each missing one has a button that opens its system
 * settings page; the screen holds no state, and NextWorkRootApp re-reads both when the app resumes.
 */
package com.peldevel.nextwork.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless: both flags come from the caller and nothing here checks permissions. After the
 * teacher returns from system settings, a row turns to "Concesso" only once the caller recomposes
 * with fresh values.
 */
@Composable
fun PermissionsOnboardingScreen(
    hasOverlayPermission: Boolean,
    hasUsageStatsPermission: Boolean,
) {
    // Used only inside the click handlers, to launch the system settings activities.
    val context = LocalContext.current

    // The full-screen tinted Box centres a card of fixed 560 dp width, whatever the screen size.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF1F5F9)),
        contentAlignment = Alignment.Center,
    ) {
        Card(
            modifier = Modifier.width(560.dp),
            shape = RoundedCornerShape(26.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(modifier = Modifier.padding(horizontal = 28.dp, vertical = 22.dp)) {
                Text(
                    text = "Permessi necessari",
                    color = Color(0xFF0F172A),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Concedi entrambi i permessi nelle impostazioni di sistema, poi torna qui.",
                    color = Color(0xFF64748B),
                    fontSize = 13.sp,
                )
                Spacer(modifier = Modifier.height(16.dp))
                // The overlay intent carries a "package:" URI built from this app's own package
                // name, so the settings page opens at this app's entry. FLAG_ACTIVITY_NEW_TASK is
                // added to both launches.
                PermissionRow(
                    title = "Mostra sopra le altre app",
                    description = "Serve per la barra laterale con il tempo e il prossimo step.",
                    granted = hasOverlayPermission,
                    onOpenSettings = {
                        context.startActivity(
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                )
                Spacer(modifier = Modifier.height(12.dp))
                // This intent has no package URI, so it opens the general usage-access list, where
                // the teacher must find the app.
                PermissionRow(
                    title = "Accesso ai dati di utilizzo",
                    description = "Serve alla routine per lavorare con le altre app del tablet.",
                    granted = hasUsageStatsPermission,
                    onOpenSettings = {
                        context.startActivity(
                            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                )
            }
        }
    }
}

/**
 * One permission line: title and description on the left, then either the granted label or the
 * settings button. The row never changes the granted flag itself.
 */
@Composable
private fun PermissionRow(
    title: String,
    description: String,
    granted: Boolean,
    onOpenSettings: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width left over, which pins the status label or
        // button to the right edge; long descriptions wrap instead of pushing it off.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color(0xFF0F172A), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(description, color = Color(0xFF64748B), fontSize = 13.sp)
        }
        // A granted permission shows a green status; a missing one shows its settings button.
        if (granted) {
            Text("Concesso", color = Color(0xFF2E7D32), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        } else {
            // The button only launches the settings page. Whether the permission was granted is
            // learned later, through the granted parameter.
            Button(onClick = onOpenSettings) { Text("Apri impostazioni") }
        }
    }
}
