/*
 * The teacher's configuration screen, shown after the PIN: the routine's step list on the left and
 * its settings on the right. Every change goes to the caller through a callback and comes back
 * through steps and settings; the screen keeps only which step is open in StepEditorDialog, the
 * slider position while dragging and the new PIN being typed.
 */
package com.peldevel.nextwork.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldevel.nextwork.data.model.InstalledAppInfo
import com.peldevel.nextwork.data.model.RoutineSettings
import com.peldevel.nextwork.data.model.RoutineStep
import com.peldevel.nextwork.data.model.StepType
import com.peldevel.nextwork.ui.components.StepImageThumb

/**
 * The caller owns steps and settings and re-renders this screen from them. The Int given to
 * onMoveUp and onMoveDown is the row's position in steps as shown. One callback,
 * onAddOrUpdateStep, serves both new and edited steps.
 */
@Composable
fun TeacherConfigScreen(
    steps: List<RoutineStep>,
    settings: RoutineSettings,
    installedApps: List<InstalledAppInfo>,
    isLoadingApps: Boolean,
    onAddOrUpdateStep: (RoutineStep) -> Unit,
    onDeleteStep: (RoutineStep) -> Unit,
    onMoveUp: (Int) -> Unit,
    onMoveDown: (Int) -> Unit,
    onCopyGalleryImageToInternalStorage: (Uri, (String?) -> Unit) -> Unit,
    onMaxVolumeChanged: (Int) -> Unit,
    onLoopEnabledChanged: (Boolean) -> Unit,
    onUpdatePin: (String) -> Unit,
    onLockConfig: () -> Unit,
    onStartRoutine: () -> Unit,
) {
    // The editor is open while this is true; editingStep is null for a new step.
    var showEditor by remember { mutableStateOf(false) }
    // Both flags are kept with remember, so they last through recompositions but not through a
    // configuration change. Dismissing leaves editingStep set, which does no harm, because every
    // path that opens the editor assigns it first.
    var editingStep by remember { mutableStateOf<RoutineStep?>(null) }

    // The editor is composed ahead of the layout, but as a Dialog it draws in its own window above
    // the screen, so this order does not affect layering.
    if (showEditor) {
        // A null Uri skips the copy and reports null straight back to onResult. A non-null one
        // goes to the caller, which reports the stored path or null. Saving hands the step over
        // and closes the editor in the same click.
        StepEditorDialog(
            initialStep = editingStep,
            installedApps = installedApps,
            isLoadingApps = isLoadingApps,
            onCopyGalleryImage = { uri, onResult ->
                if (uri != null) onCopyGalleryImageToInternalStorage(uri, onResult) else onResult(null)
            },
            onSave = { step ->
                onAddOrUpdateStep(step)
                showEditor = false
            },
            onDismiss = { showEditor = false },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF1F5F9))
            .padding(24.dp),
    ) {
        // The title's weight(1f) takes the free width, pushing the Blocca and Avvia buttons to the
        // right end of the header.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Configurazione Routine",
                color = Color(0xFF0F172A),
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f),
            )
            // Blocca only calls onLockConfig; no editor or PIN field state is cleared here.
            OutlinedButton(onClick = onLockConfig) {
                Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text("Blocca")
            }
            // Starting an empty routine is left to the caller, which ignores it.
            Button(onClick = onStartRoutine) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text("Avvia Routine")
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The body splits into the step list, which takes the remaining width, and the settings
        // panel, fixed at 340 dp.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Scaletta (${steps.size} step)",
                        color = Color(0xFF334155),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    // editingStep is reset to null before the editor opens. Without this, the
                    // editor would reopen on whatever step was last edited.
                    Button(onClick = {
                        editingStep = null
                        showEditor = true
                    }) {
                        Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Nuovo step")
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // The hint is shown above the LazyColumn, which stays composed but empty when
                // there are no steps.
                if (steps.isEmpty()) {
                    Text("Nessuno step: aggiungine uno per iniziare.", color = Color(0xFF64748B), fontSize = 14.sp)
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Steps are keyed by id, so ids must be unique. The index is captured per row
                    // for the move callbacks. The bounds keep index-1 and index+1 in range: with 3
                    // steps, row 0 has canMoveUp false, and row 2 has canMoveDown false (2 < 2
                    // fails).
                    itemsIndexed(steps, key = { _, step -> step.id }) { index, step ->
                        StepRow(
                            step = step,
                            canMoveUp = index > 0,
                            canMoveDown = index < steps.size - 1,
                            onEdit = {
                                editingStep = step
                                showEditor = true
                            },
                            onDelete = { onDeleteStep(step) },
                            onMoveUp = { onMoveUp(index) },
                            onMoveDown = { onMoveDown(index) },
                        )
                    }
                }
            }
            SettingsPanel(
                settings = settings,
                onMaxVolumeChanged = onMaxVolumeChanged,
                onLoopEnabledChanged = onLoopEnabledChanged,
                onUpdatePin = onUpdatePin,
            )
        }
    }
}

@Composable
private fun StepRow(
    step: RoutineStep,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    // A summary card for one step, with reorder, edit and delete actions. Every action is
    // forwarded to the caller's handlers.
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The thumbnail comes from StepImageThumb, drawn in a 64 dp box with a 36 dp icon
            // size.
            StepImageThumb(step = step, modifier = Modifier.size(64.dp), iconSize = 36.dp)
            Column(modifier = Modifier.weight(1f)) {
                Text(step.title, color = Color(0xFF0F172A), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // Minutes and seconds are printed as stored, without padding: a 1-minute 5-second
                // offline step reads "1 min 5 s · Offline". An APP step shows appName, or its
                // package name when appName is null.
                Text(
                    text = "${step.durationMinutes} min ${step.durationSeconds} s · " +
                        if (step.type == StepType.APP) "App: ${step.appName ?: step.appPackageName}" else "Offline",
                    color = Color(0xFF64748B),
                    fontSize = 13.sp,
                )
            }
            // Both arrows are disabled at the list's ends, using the flags computed by the caller
            // from the row index.
            IconButton(onClick = onMoveUp, enabled = canMoveUp) {
                Icon(Icons.Filled.ArrowUpward, contentDescription = "Sposta su")
            }
            IconButton(onClick = onMoveDown, enabled = canMoveDown) {
                Icon(Icons.Filled.ArrowDownward, contentDescription = "Sposta giù")
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Filled.Edit, contentDescription = "Modifica", tint = Color(0xFF1565C0))
            }
            // Delete calls onDeleteStep at once; this row asks for no confirmation.
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = "Elimina", tint = Color(0xFFD32F2F))
            }
        }
    }
}

/**
 * Settings side panel. Volume and PIN are buffered locally until the teacher commits them; loop is
 * applied on each toggle.
 */
@Composable
private fun SettingsPanel(
    settings: RoutineSettings,
    onMaxVolumeChanged: (Int) -> Unit,
    onLoopEnabledChanged: (Boolean) -> Unit,
    onUpdatePin: (String) -> Unit,
) {
    // The slider moves freely while dragged and is saved when released; a new saved value resets it.
    var volume by remember(settings.maxVolumePercent) { mutableFloatStateOf(settings.maxVolumePercent.toFloat()) }
    // The PIN being typed stays here only. It reaches the caller through the save button and is
    // then cleared.
    var newPin by remember { mutableStateOf("") }

    Card(
        modifier = Modifier.width(340.dp),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text("Impostazioni", color = Color(0xFF0F172A), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(modifier = Modifier.height(12.dp))
            // The label reads the local slider value, so it follows the drag live, before anything
            // is saved.
            Text("Volume massimo: ${volume.toInt()}%", color = Color(0xFF334155), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The slider runs continuously from 10 to 100. The value is truncated when released:
            // letting go at 57.8 sends 57 to onMaxVolumeChanged.
            Slider(
                value = volume,
                onValueChange = { volume = it },
                onValueChangeFinished = { onMaxVolumeChanged(volume.toInt()) },
                valueRange = 10f..100f,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Ripeti la routine",
                    color = Color(0xFF334155),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // The switch holds no local state: its position comes straight from settings, so
                // it changes only after the caller saves the new value and recomposes.
                Switch(checked = settings.isLoopEnabled, onCheckedChange = onLoopEnabledChanged)
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text("Cambia PIN docente", color = Color(0xFF334155), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Non-digits are dropped and the input is cut to four characters: typing or
                // pasting "12a345" leaves "1234". NumberPassword asks for a digit keyboard with
                // masked input.
                OutlinedTextField(
                    value = newPin,
                    onValueChange = { newPin = it.filter(Char::isDigit).take(4) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Nuovo PIN (4 cifre)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                // Enabled only at exactly four digits. The PIN is sent with no second entry to
                // confirm it, and the field is cleared straight after.
                Button(
                    onClick = {
                        onUpdatePin(newPin)
                        newPin = ""
                    },
                    enabled = newPin.length == 4,
                ) { Text("Salva PIN") }
            }
        }
    }
}
