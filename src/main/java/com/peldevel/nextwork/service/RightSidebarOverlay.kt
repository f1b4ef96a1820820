/*
 * Draws a narrow full-height strip for a running routine: a countdown bar, a preview of the next
 * step and a lock button that reacts only to a three-second hold. The top-level composable
 * collects RoutineStateHolder.state once and passes that snapshot to the timer and next-step
 * sections, so both redraw together whenever the flow emits. The fill colour is picked from
 * progressFraction and animated before it reaches the timer section. The lock button keeps its own
 * hold progress, reads nothing from the routine state and reports a completed hold only through
 * the caller's callback.
 */
package com.peldevel.nextwork.service

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldevel.nextwork.ui.components.StepImageThumb
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun RightSidebarOverlayContent(
    onLockLongPressed: () -> Unit
) {
    // The subscription lives as long as this composable is in composition, and every new emission
    // recomposes the whole strip.
    val runtimeState by RoutineStateHolder.state.collectAsState()

    val fraction = runtimeState.progressFraction
    // The first branch is strict and the second inclusive, so exactly 0.5 shows orange, 0.15 still
    // shows orange and 0.149 shows red.
    val targetBarColor = when {
        fraction > 0.5f -> Color(0xFF2E7D32) // Sicuro (Verde) -> > 50%
        fraction >= 0.15f -> Color(0xFFF57C00) // Attenzione (Arancione) -> 15% - 50%
        else -> Color(0xFFD32F2F) // Errore (Rosso) -> < 15%
    }

    // Only the colour is animated, so a threshold crossing fades over 400 ms, while the fill
    // height follows the raw fraction and changes in steps.
    val barColor by animateColorAsState(
        targetValue = targetBarColor,
        animationSpec = tween(durationMillis = 400),
        label = "timerBarColor"
    )

    // Striscia laterale compatta (110dp x 100%)
    Surface(
        modifier = Modifier
            .width(110.dp)
            .fillMaxHeight(),
        color = Color(0xFF1A222D), // Sfondo solido per massima leggibilità
        tonalElevation = 8.dp,
        shadowElevation = 12.dp
    ) {
        // The two weighted sections share whatever height is left after the spacers and the fixed
        // 42 dp lock button in a 1.1 : 0.95 ratio; for example, 410 dp left gives about 220 dp to
        // the timer and 190 dp to the next step.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 7.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 1. SEZIONE TIMER VISIVO (SU)
            VisualTimerTopSection(
                runtimeState = runtimeState,
                fraction = fraction,
                barColor = barColor,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1.1f)
            )

            Spacer(modifier = Modifier.height(8.dp))

            // 2. SEZIONE PROSSIMO STEP / POI (CENTRO)
            NextStepPoiSection(
                runtimeState = runtimeState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.95f)
            )

            Spacer(modifier = Modifier.height(6.dp))

            // 3. SEZIONE LUCCHETTO DOCENTE (GIÙ)
            TeacherHoldLockButton(
                onUnlocked = onLockLongPressed
            )
        }
    }
}

/**
 * Draws a label, then a rounded container whose coloured fill grows upward from the bottom, with
 * the countdown text layered over its centre.
 */
@Composable
private fun VisualTimerTopSection(
    runtimeState: RoutineRuntimeState,
    fraction: Float,
    barColor: Color,
    modifier: Modifier = Modifier
) {
    // The fill box is aligned to BottomCenter and sized by the fraction clamped to 0..1, so 0.25
    // colours the bottom quarter, and the container's clip also rounds the fill's corners.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Etichetta dinamica Pausa/Tempo
        Text(
            text = if (runtimeState.isPaused) "IN PAUSA" else "TEMPO",
            color = if (runtimeState.isPaused) Color(0xFFFFD54F) else Color(0xFFB0BEC5),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp
        )
        Spacer(modifier = Modifier.height(5.dp))

        // Barra di progressione del tempo
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF2C3747)) // Sfondo recipiente del timer
                .border(2.dp, Color(0xFF455A64), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Riempimento animato
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(fraction.coerceIn(0f, 1f))
                    .background(barColor)
            )

            // Countdown letterale in bianco al centro
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 3.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The text sits on top of both the coloured fill and the dark track, which is why
                // it is white at any fill level.
                Text(
                    text = runtimeState.formattedRemainingTime(),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
                // The second, exact countdown line appears only from 60 seconds upward; under a
                // minute the main text stands alone.
                if (runtimeState.remainingSeconds >= 60) {
                    Text(
                        text = runtimeState.formattedExactCountdown(),
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * Shows a fixed heading and a light card with the next step's image and title.
 */
@Composable
private fun NextStepPoiSection(
    runtimeState: RoutineRuntimeState,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "POI",
            color = Color(0xFFFFD54F),
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.2.sp
        )
        Spacer(modifier = Modifier.height(4.dp))

        // Riquadro del prossimo step
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFFF8FAFC)) // Sfondo chiaro
                .border(2.dp, Color(0xFF90CAF9), RoundedCornerShape(16.dp))
                .padding(6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // nextStep may be null; it is passed to StepImageThumb unchanged, together with the
            // end flag that selects the finish-card look.
            // Immagine dello step
            StepImageThumb(
                step = runtimeState.nextStep,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                shape = RoundedCornerShape(10.dp),
                iconSize = 34.dp,
                isFinishCard = runtimeState.isNextStepEnd
            )

            Spacer(modifier = Modifier.height(4.dp))

            // Titolo del POI
            val displayTitle = if (runtimeState.isNextStepEnd) "Fine" else (runtimeState.nextStep?.title ?: "Fine")
            // The title reads "Fine" whenever isNextStepEnd is true or nextStep is null, otherwise
            // the step's title, limited to two lines with an ellipsis.
            Text(
                text = displayTitle,
                color = Color(0xFF1E293B),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Starts a timed job on each press, fills a ring while the finger stays down and calls onUnlocked
 * once the job completes three seconds; releasing earlier cancels it and resets the ring.
 */
@Composable
private fun TeacherHoldLockButton(
    onUnlocked: () -> Unit
) {
    // The hold job runs in this composition scope, not in the pointer coroutine, so the gesture
    // block can suspend on the release while the timer counts in parallel; the scope is cancelled
    // when the button leaves composition.
    val scope = rememberCoroutineScope()
    // Zero means idle; any positive value turns the icon yellow and shows the ring.
    var holdProgress by remember { mutableFloatStateOf(0f) }

    Box(
        modifier = Modifier
            .size(42.dp)
            .pointerInput(Unit) {
                // The block restarts after each gesture ends, so every new press starts a fresh
                // hold from zero.
                awaitEachGesture {
                    // Passing false lets a down event that another handler already consumed still
                    // start a hold.
                    awaitFirstDown(requireUnconsumed = false)
                    // Set by the hold job on completion and read after release to decide whether
                    // to cancel.
                    var triggered = false

                    // Avanza il progresso finché il dito resta premuto per 3 secondi
                    val holdJob = scope.launch {
                        // 3000 / 40 gives 75 ticks, each adding about 0.0133; after 20 ticks (800
                        // ms) the ring shows about 0.27, and real time runs slightly longer
                        // because each delay can overshoot.
                        val durationMs = 3000L
                        val stepMs = 40L
                        var elapsed = 0L
                        while (isActive && elapsed < durationMs) {
                            delay(stepMs)
                            elapsed += stepMs
                            holdProgress = (elapsed.toFloat() / durationMs).coerceIn(0f, 1f)
                        }

                        // Checking isActive again keeps a cancel that arrives just as the loop
                        // ends from firing the callback.
                        if (isActive && elapsed >= durationMs) {
                            triggered = true
                            // Progress is cleared before the callback so the ring disappears even
                            // if the finger is still down.
                            holdProgress = 0f
                            onUnlocked()
                        }
                    }

                    // Suspends until the finger lifts or the gesture is cancelled; the hold job
                    // keeps running meanwhile.
                    waitForUpOrCancellation()

                    // On an early release the job is cancelled and progress cleared; after a
                    // completed hold both were already handled.
                    if (!triggered) {
                        holdJob.cancel()
                        holdProgress = 0f
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Sfondo circolare del lucchetto
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(Color(0xFF2C3747)),
            contentAlignment = Alignment.Center
        ) {
            // Icona Lucchetto (grigia a riposo, gialla durante la pressione)
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = "Controllo Docente (Tieni premuto 3 secondi)",
                modifier = Modifier.size(16.dp),
                tint = if (holdProgress > 0f) Color(0xFFFFD54F) else Color(0xFF90A4AE)
            )
        }

        // The ring fills the 42 dp box around the 34 dp circle, leaving a 4 dp band on each side,
        // and is drawn only while a hold is under way.
        if (holdProgress > 0f) {
            // Anello di progresso della pressione
            CircularProgressIndicator(
                progress = { holdProgress },
                modifier = Modifier.fillMaxSize(),
                color = Color(0xFFFFD54F),
                strokeWidth = 3.5.dp,
                trackColor = Color.Transparent
            )
        }
    }
}
