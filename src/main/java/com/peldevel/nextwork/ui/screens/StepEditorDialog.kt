/*
 * Shows a modal dialog for creating a new routine step or editing an existing one, and returns the
 * finished step through a callback. StepEditorDialog owns all editable state and passes it down to
 * the stateless StepEditorFormContent, which shows the fields and reports every change back
 * through lambdas. Pressing confirm checks the title, the duration and the app selection in that
 * order, then builds a RoutineStep and hands it to onSave. Two things sit on top of the form: an
 * app picker dialog, shown while a flag is set, and the system content picker, whose chosen image
 * the caller copies before its path comes back.
 */
package com.peldevel.nextwork.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.peldevel.nextwork.data.model.InstalledAppInfo
import com.peldevel.nextwork.data.model.RoutineStep
import com.peldevel.nextwork.data.model.StepType
import com.peldevel.nextwork.ui.components.StepImageThumb
import java.util.UUID

/**
 * A null initialStep means a new step. All fields are seeded only once through remember, so a
 * different initialStep passed later does not reset them while the dialog stays composed. The
 * dialog never closes itself: saving and dismissing are left to onSave and onDismiss.
 * onCopyGalleryImage receives the picked Uri plus a callback that must be called with the
 * resulting path, or with null when there is none.
 */
@Composable
fun StepEditorDialog(
    initialStep: RoutineStep?,
    installedApps: List<InstalledAppInfo>,
    isLoadingApps: Boolean,
    onCopyGalleryImage: (Uri?, (String?) -> Unit) -> Unit,
    onSave: (RoutineStep) -> Unit,
    onDismiss: () -> Unit
) {
    // The id is fixed when the dialog enters composition. The preview and the saved step share it,
    // so an edited step keeps its identity and a new step keeps the same id across recompositions.
    val stepId = remember { initialStep?.id ?: UUID.randomUUID().toString() }
    var title by remember { mutableStateOf(initialStep?.title ?: "") }
    // A new step starts at 10 minutes and 0 seconds. Durations are held as text so the fields can
    // be cleared freely while typing, and they are parsed only on confirm.
    var minutesText by remember { mutableStateOf((initialStep?.durationMinutes ?: 10).toString()) }
    var secondsText by remember { mutableStateOf((initialStep?.durationSeconds ?: 0).toString()) }
    var stepType by remember { mutableStateOf(initialStep?.type ?: StepType.OFFLINE) }
    // The app selection is kept even when the type is switched to OFFLINE, so switching back to
    // APP restores it. It is dropped only when an OFFLINE step is saved.
    var appPackageName by remember { mutableStateOf(initialStep?.appPackageName) }
    var appName by remember { mutableStateOf(initialStep?.appName) }
    // Null means no custom image. The "Usa automatica" button sets this back to null.
    var customImagePath by remember { mutableStateOf(initialStep?.customImagePath) }
    var showAppPicker by remember { mutableStateOf(false) }
    // Every edit callback resets this to null, so a stale message disappears as soon as the user
    // changes the input that caused it.
    var validationError by remember { mutableStateOf<String?>(null) }

    // GetContent gives a null Uri when the user cancels the picker, and in that case nothing
    // happens.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            if (uri != null) {
                // The copy is done by the caller, and its result may arrive later through the
                // callback. A null or blank path leaves the current image as it is, so a failed
                // copy keeps the previous picture.
                onCopyGalleryImage(uri) { path ->
                    if (!path.isNullOrBlank()) {
                        customImagePath = path
                    }
                }
            }
        }
    )

    // Preview only: durations keep the model defaults
    val previewStep = remember(title, stepType, appPackageName, appName, customImagePath) {
        // The durations are not among the remember keys, so the preview is rebuilt only when the
        // title, type, app or image changes. A blank title falls back to "Attività" so the
        // thumbnail always has a name to show.
        RoutineStep(
            id = stepId,
            title = title.ifBlank { "Attività" },
            type = stepType,
            appPackageName = appPackageName,
            appName = appName,
            customImagePath = customImagePath
        )
    }

    // The picker is composed as a separate dialog above the editor. Both of its callbacks clear
    // showAppPicker, which removes it again.
    if (showAppPicker) {
        AppSelectorDialog(
            installedApps,
            isLoadingApps,
            { selected ->
                appPackageName = selected.packageName
                appName = selected.appName
                // The title is filled in only when it is blank, so a title the user typed is never
                // overwritten. For example, with an empty title, choosing an app whose display
                // name is "Calcolatrice" sets the title to "Calcolatrice".
                if (title.isBlank()) {
                    title = selected.appName
                }
                showAppPicker = false
                // Clears errors such as the missing-app message, because a selection now exists.
                validationError = null
            },
            { showAppPicker = false }
        )
    }

    // Turning off the platform default width lets the 680 dp card grow wider than the standard
    // dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier.width(680.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
        ) {
            // isEditing comes from whether initialStep is null, and it picks the heading and the
            // confirm label. The duration callbacks keep only digits and cap the length: minutes
            // at 3 characters (at most 999) and seconds at 2 characters (at most 99). For example,
            // typing "1a2" leaves "12". Seconds above 59 are clamped only at confirm, so "75" is
            // saved as 59.
            StepEditorFormContent(
                isEditing = initialStep != null,
                title = title,
                onTitleChange = {
                    title = it
                    validationError = null
                },
                minutesText = minutesText,
                onMinutesChange = {
                    minutesText = it.filter(Char::isDigit).take(3)
                    validationError = null
                },
                secondsText = secondsText,
                onSecondsChange = {
                    secondsText = it.filter(Char::isDigit).take(2)
                    validationError = null
                },
                stepType = stepType,
                onStepTypeChange = {
                    stepType = it
                    validationError = null
                },
                appName = appName,
                appPackageName = appPackageName,
                onOpenAppPicker = { showAppPicker = true },
                customImagePath = customImagePath,
                onPickGalleryImage = { galleryLauncher.launch("image/*") },
                onClearCustomImage = { customImagePath = null },
                previewStep = previewStep,
                validationError = validationError,
                onCancel = onDismiss,
                onConfirm = {
                    val cleanTitle = title.trim()
                    val durationMinutes = minutesText.toIntOrNull() ?: 0
                    val durationSeconds = (secondsText.toIntOrNull() ?: 0).coerceIn(0, 59)
                    if (cleanTitle.isEmpty()) {
                        // The checks run in order and the first failure sets its message, and
                        // nothing is saved. Empty or unparsable minute text counts as 0, and an
                        // untrimmed title of only spaces fails here.
                        validationError = "Inserisci un titolo per lo step."
                    } else if (durationMinutes == 0 && durationSeconds < 5) {
                        // The 5 second minimum applies only when minutes are 0, and it is checked
                        // after seconds have been clamped. For example, 0 min 4 s is rejected, 0
                        // min 5 s passes, 1 min 0 s passes, and 0 min "99" s becomes 59 and
                        // passes.
                        validationError = "La durata minima è di 5 secondi."
                    } else if (stepType == StepType.APP && appPackageName.isNullOrBlank()) {
                        // Only APP steps need a package name. An OFFLINE step passes this check
                        // with no app at all.
                        validationError = "Seleziona un'applicazione dal tablet per lo step APP."
                    } else {
                        // App fields are saved only for APP steps, so an OFFLINE step never
                        // carries a leftover selection. The custom image path is kept for either
                        // type, and the title is saved trimmed.
                        onSave(
                            RoutineStep(
                                id = stepId,
                                title = cleanTitle,
                                durationMinutes = durationMinutes,
                                durationSeconds = durationSeconds,
                                type = stepType,
                                appPackageName = if (stepType == StepType.APP) appPackageName else null,
                                appName = if (stepType == StepType.APP) appName else null,
                                customImagePath = customImagePath
                            )
                        )
                    }
                }
            )
        }
    }
}

/**
 * Holds no state of its own apart from the scroll position. Every value comes from the caller and
 * every change goes back through a callback, so all logic such as digit filtering and clearing
 * errors lives in StepEditorDialog. The layout has two columns: the fields on the left and the
 * image preview on the right.
 */
@Composable
private fun StepEditorFormContent(
    isEditing: Boolean,
    title: String,
    onTitleChange: (String) -> Unit,
    minutesText: String,
    onMinutesChange: (String) -> Unit,
    secondsText: String,
    onSecondsChange: (String) -> Unit,
    stepType: StepType,
    onStepTypeChange: (StepType) -> Unit,
    appName: String?,
    appPackageName: String?,
    onOpenAppPicker: () -> Unit,
    customImagePath: String?,
    onPickGalleryImage: () -> Unit,
    onClearCustomImage: () -> Unit,
    previewStep: RoutineStep,
    validationError: String?,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    // Tapping a preset replaces the whole title through onTitleChange. That means it also clears
    // any validation message, just like typing does.
    val presetTitles = listOf("Pregrafismo", "YouTube", "Camminata", "Colazione", "Puzzle", "Lavoro con pennino")

    // Vertical scrolling keeps the lower fields and the action buttons reachable when the screen
    // is short or the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(22.dp)
    ) {
        Text(
            text = if (isEditing) "Modifica Step Routine" else "Nuovo Step Routine",
            color = Color(0xFF0F172A),
            fontSize = 21.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 lets the field column take whatever width is left after the 170 dp image
            // column and the 20 dp gap.
            Column(modifier = Modifier.weight(1f)) {
                OutlinedTextField(
                    value = title,
                    onValueChange = onTitleChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("App / attività") },
                    singleLine = true
                )
                Spacer(modifier = Modifier.height(6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    presetTitles.forEach { preset ->
                        AssistChip(
                            onClick = { onTitleChange(preset) },
                            label = { Text(preset, fontSize = 12.sp) }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The number keyboard is only a hint to the input method. The actual digit
                    // filtering happens in onMinutesChange and onSecondsChange.
                    OutlinedTextField(
                        value = minutesText,
                        onValueChange = onMinutesChange,
                        modifier = Modifier.weight(1f),
                        label = { Text("Minuti") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = secondsText,
                        onValueChange = onSecondsChange,
                        modifier = Modifier.weight(1f),
                        label = { Text("Secondi") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text("Tipologia Attività", color = Color(0xFF334155), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The two chips work like radio buttons. stepType holds a single value, so
                    // exactly one chip is selected at any time.
                    FilterChip(
                        selected = stepType == StepType.OFFLINE,
                        onClick = { onStepTypeChange(StepType.OFFLINE) },
                        label = { Text("Offline (Camminata)") },
                        leadingIcon = { Icon(Icons.AutoMirrored.Filled.DirectionsWalk, contentDescription = null) }
                    )
                    FilterChip(
                        selected = stepType == StepType.APP,
                        onClick = { onStepTypeChange(StepType.APP) },
                        label = { Text("App (Nextwork/Esterne)") },
                        leadingIcon = { Icon(Icons.Filled.Apps, contentDescription = null) }
                    )
                }
                // The app picker button and the selection status are shown only for APP steps,
                // which is also the only type whose save checks for an app.
                if (stepType == StepType.APP) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        OutlinedButton(onClick = onOpenAppPicker) {
                            Icon(Icons.Filled.Apps, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            // The button label depends on the package name, while the status text
                            // next to it depends on the app name. The two fields are read
                            // separately.
                            Text(
                                if (appPackageName.isNullOrBlank()) "Scegli App Installata" else "Cambia App"
                            )
                        }
                        Text(
                            text = if (appName.isNullOrBlank()) "Nessuna app selezionata" else "Selezionata: $appName",
                            color = if (appName.isNullOrBlank()) Color(0xFFD32F2F) else Color(0xFF1565C0),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
            Column(
                modifier = Modifier.width(170.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Immagine Step", color = Color(0xFF334155), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(6.dp))
                // The thumbnail is drawn from previewStep, so it reflects unsaved changes to the
                // title, type, app and custom image.
                StepImageThumb(
                    previewStep,
                    Modifier.size(120.dp),
                    RoundedCornerShape(18.dp),
                    54.dp
                )
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedButton(
                    onClick = onPickGalleryImage,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Cambia immagine\nda galleria", fontSize = 11.sp, textAlign = TextAlign.Center)
                }
                // The reset button appears only when a non-blank custom path is set. Pressing it
                // sets the path to null, which hides the button again.
                if (!customImagePath.isNullOrBlank()) {
                    OutlinedButton(
                        onClick = onClearCustomImage,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Usa automatica", fontSize = 11.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }
        // The error is shown below both columns, right above the buttons, so it stays near the
        // confirm action whichever field caused it.
        if (validationError != null) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(validationError, color = Color(0xFFD32F2F), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(onClick = onCancel) { Text("Annulla") }
            Spacer(modifier = Modifier.width(12.dp))
            // Confirm runs the validation in StepEditorDialog and saves only if every check
            // passes. Otherwise it shows the message above.
            Button(onClick = onConfirm) { Text(if (isEditing) "Salva Modifiche" else "Aggiungi Step") }
        }
    }
}
