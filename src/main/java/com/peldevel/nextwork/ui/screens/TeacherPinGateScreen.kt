/*
 * Puts the teacher area behind a four-digit PIN. A keypad collects digits into local state, a row
 * of dots shows how many have been entered, and the fourth digit starts verification.
 * TeacherPinGateScreen owns enteredPin and hasError. PinKeypadGrid only reports taps through
 * onDigit, onClear and onBackspace, and PinDotsRow only draws the two values it is given. The
 * check itself is handed to the caller's onVerifyPin, whose Boolean decides whether the entry is
 * kept or wiped with an error shown; what follows a correct PIN is up to the caller.
 */
package com.peldevel.nextwork.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * currentPin is read only to choose the hint text. Checking the entry is left entirely to
 * onVerifyPin, which is called once for each completed four-digit entry.
 */
@Composable
fun TeacherPinGateScreen(
    currentPin: String,
    onVerifyPin: (String) -> Boolean,
) {
    // Holds at most four characters, because onDigit stops appending once the length reaches 4.
    // After a successful check it stays full, so later digit taps do nothing until AC or backspace
    // shortens it.
    var enteredPin by remember { mutableStateOf("") }
    // Set only by a failed check and cleared by any key press, so the error message and red dots
    // stay until the next tap.
    var hasError by remember { mutableStateOf(false) }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color(0xFFF1F5F9)),
        contentAlignment = Alignment.Center,
    ) {
        Card(
            modifier =
                Modifier
                    .width(460.dp),
            shape = RoundedCornerShape(26.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color(0xFF1565C0),
                    )
                    Text(
                        text = "Area Docente - Agenda TEACCH",
                        color = Color(0xFF0F172A),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }

                Spacer(modifier = Modifier.height(4.dp))
                // The hint names the default PIN only while currentPin still equals that literal;
                // once the caller passes any other value, the plain hint is shown.
                Text(
                    text =
                        if (currentPin ==
                            "1234"
                        ) {
                            "Inserisci il PIN docente a 4 cifre (predefinito: 1234)"
                        } else {
                            "Inserisci il PIN docente a 4 cifre"
                        },
                    color = Color(0xFF64748B),
                    fontSize = 13.sp,
                )
                Spacer(modifier = Modifier.height(14.dp))

                // Indicatori PIN
                PinDotsRow(length = enteredPin.length, hasError = hasError)

                // The error line takes the place of the taller spacer in the else branch, so the
                // keypad keeps a gap below the dots whether or not a message is shown.
                if (hasError) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "PIN non valido. Riprova.",
                        color = Color(0xFFD32F2F),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    Spacer(modifier = Modifier.height(14.dp))
                }

                // Tastierino
                // Capture onVerifyPin in a remember block so Compose does not recreate
                // the lambda on every TeacherPinGateScreen recomposition (e.g. every keystroke).
                val onDigit =
                    remember(onVerifyPin) {
                        { d: String ->
                            hasError = false
                            // Traced: with enteredPin "123", tapping "4" gives updated "1234" of
                            // length 4, so onVerifyPin("1234") is called. If it returns false,
                            // hasError turns true and the entry resets to "". If it returns true,
                            // the entry stays "1234" and this length guard ignores further digits.
                            if (enteredPin.length < 4) {
                                val updated = enteredPin + d
                                enteredPin = updated
                                if (updated.length == 4) {
                                    // The call runs synchronously inside the click handler, and
                                    // only its Boolean result is used; any navigation on success
                                    // has to happen inside onVerifyPin or in the caller.
                                    if (!onVerifyPin(updated)) {
                                        hasError = true
                                        enteredPin = ""
                                    }
                                }
                            }
                        }
                    }
                // No remember keys are needed here. These lambdas only touch this screen's
                // remembered state objects, which stay the same across recompositions, so a single
                // instance stays valid.
                val onClear =
                    remember {
                        {
                            hasError = false
                            enteredPin = ""
                        }
                    }
                val onBackspace =
                    remember {
                        {
                            hasError = false
                            // On an empty entry, backspace only clears the error flag.
                            if (enteredPin.isNotEmpty()) enteredPin = enteredPin.dropLast(1)
                        }
                    }
                PinKeypadGrid(
                    onDigit = onDigit,
                    onClear = onClear,
                    onBackspace = onBackspace,
                )
            }
        }
    }
}

// ── Componenti interni ────────────────────────────────────────────────────────

@Composable
private fun PinDotsRow(
    length: Int,
    hasError: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Always draws four dots, whatever the length. A dot is filled when its index is below the
        // number of digits entered; for example, length 2 fills indices 0 and 1.
        repeat(4) { index ->
            val filled = index < length
            Box(
                modifier =
                    Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // The error colour wins over the filled colour, so after a failed
                                // check all four dots turn red even though enteredPin has just
                                // been reset to empty.
                                hasError -> Color(0xFFD32F2F)
                                filled -> Color(0xFF1565C0)
                                else -> Color(0xFFCBD5E1)
                            },
                        ),
            )
        }
    }
}

/**
 * Emits its four Rows straight into the caller's layout without a wrapping Column, so it relies on
 * being placed inside a Column for the rows to stack vertically.
 */
@Composable
private fun PinKeypadGrid(
    onDigit: (String) -> Unit,
    onClear: () -> Unit,
    onBackspace: () -> Unit,
) {
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))
    rows.forEach { rowDigits ->
        Row(
            modifier = Modifier.padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            rowDigits.forEach { digit ->
                val onTap = remember(onDigit, digit) { { onDigit(digit) } }
                FilledTonalButton(
                    onClick = onTap,
                    modifier = Modifier.size(92.dp, 50.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text(digit, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
    // Ultima riga: AC | 0 | ⌫
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // AC and backspace call the screen's handlers directly, and both also clear any error that
        // is shown.
        OutlinedButton(
            onClick = onClear,
            modifier = Modifier.size(92.dp, 50.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("AC", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // Uses the same keying as the digit buttons above, so the zero key sends "0" through the
        // same onDigit path as keys 1 to 9.
        val onTapZero = remember(onDigit) { { onDigit("0") } }
        FilledTonalButton(
            onClick = onTapZero,
            modifier = Modifier.size(92.dp, 50.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("0", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        OutlinedButton(
            onClick = onBackspace,
            modifier = Modifier.size(92.dp, 50.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("\u232B", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
