/*
 * Shows the student a full-screen card with the current routine step's picture and title in large
 * type, and keeps the back button from leaving it. The nullable step is handed unchanged to
 * StepImageThumb for the picture, and only its title is read here. A null step falls back to a
 * fixed title. The screen holds no state of its own, so it recomposes whenever the caller passes a
 * different step.
 */
package com.peldevel.nextwork.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldevel.nextwork.data.model.RoutineStep
import com.peldevel.nextwork.ui.components.StepImageThumb

/**
 * Schermata visualizzata sul telefono dello studente: mostra l'illustrazione
 * e il titolo dell'attività in corso, in grande. Il tasto indietro è bloccato.
 */
@Composable
fun StudentOfflineScreen(
    currentStep: RoutineStep?,
) {
    // Blocca il tasto indietro.
    BackHandler(enabled = true) { /* niente: lo studente resta qui */ }

    // The end padding is 28 + 110 = 138 dp against 28 dp on the other sides, so the card sits
    // off-centre and a 110 dp strip stays empty on the right.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFEFF6FF))
            // Margine destro più ampio degli altri.
            .padding(start = 28.dp, top = 28.dp, end = (28 + 110).dp, bottom = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Card(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(32.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            // The column's own padding is inside the card, so the content is inset 36 dp
            // horizontally and 28 dp vertically from the card's rounded edges.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 36.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "ORA FACCIAMO",
                    color = Color(0xFF1565C0),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp,
                )
                Spacer(Modifier.height(14.dp))

                // One shape value is used for both the border and the shape argument, so both get
                // the same 28 dp corners.
                val shape = RoundedCornerShape(28.dp)
                // weight(1f, fill = false) lets the image use at most the height left after the
                // texts and spacers, without being stretched to fill it. fillMaxWidth(0.75f)
                // limits it to three quarters of the column's inner width.
                StepImageThumb(
                    step = currentStep,
                    modifier = Modifier
                        .fillMaxWidth(0.75f)
                        .weight(1f, fill = false)
                        .border(4.dp, Color(0xFFBBDEFB), shape),
                    shape = shape,
                    iconSize = 140.dp,
                )

                Spacer(Modifier.height(20.dp))
                // When currentStep is null, this fixed text is shown instead of a title.
                val title = currentStep?.title ?: "Attività in corso"
                // At 40 sp, a long title wraps onto several centred lines, each 46 sp tall.
                Text(
                    text = title,
                    color = Color(0xFF0F172A),
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 46.sp,
                )
            }
        }
    }
}
