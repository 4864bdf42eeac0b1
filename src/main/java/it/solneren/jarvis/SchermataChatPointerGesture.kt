/*
 * Handles one touch gesture on the microphone control, from the first finger down until that
 * finger is released or the gesture is cut short. It follows only the first pointer and keeps its
 * total movement. It then decides between a plain tap and a long hold that starts recording. While
 * recording, dragging left cancels and dragging up locks. The states tenuto, bloccato and
 * scorrimento are shared with the caller and are written here as the gesture changes.
 */
package it.solneren.jarvis

import android.content.Context
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Gesto del microfono: pressione semplice = tocco, pressione prolungata =
 * registra finché non si rilascia.
 * Mentre si registra: scorrere a sinistra annulla; scorrere in ALTO blocca la registrazione. */
internal class SchermataChatPointerGesture(
    private val lettore: Lettore,
    private val dettatura: Dettatura,
    private val registratore: Registratore,
    private val vibra: HapticFeedback,
    private val modello: Modello,
    private val context: Context,
    private val chiediMicrofono: () -> Unit,
    private val tenuto: MutableState<Boolean>,
    private val bloccato: MutableState<Boolean>,
    private val scorrimento: MutableFloatState,
    private val ambito: CoroutineScope,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        val primo = awaitFirstDown()
        // Start time for the 280 ms hold. It is checked only when a pointer event arrives, not on
        // a timer.
        val inizio = System.currentTimeMillis()
        // Sum of every positionChange since the finger went down: moves of -50 and -70 px give x =
        // -120.
        var totale = Offset.Zero
        var inRegistrazione = false

        while (true) {
            val evento = awaitPointerEvent()
            // If the first pointer's change is missing, the loop ends without a tap and without
            // stopping any recording.
            val cambio = evento.changes.firstOrNull { it.id == primo.id } ?: break
            totale += cambio.positionChange()

            // oltre la pressione prolungata avvia la registrazione finché dura il tocco
            if (!inRegistrazione && cambio.pressed &&
                System.currentTimeMillis() - inizio > 280L &&
                !lettore.staParlando && !dettatura.ascolta && !registratore.registra &&
                microfonoOk(context, chiediMicrofono, modello) &&
                registratore.inizia()
            ) {
                // This runs only after registratore.inizia() returned true. The && chain calls
                // microfonoOk and inizia only when the delay has passed and the reader, dictation
                // and recorder are all idle.
                tenuto.value = true
                lettore.zittisci()
                vibra.performHapticFeedback(HapticFeedbackType.LongPress)
                inRegistrazione = true
            }

            // durante la registrazione: blocca in alto, annulla scorrendo a sinistra
            var fermaGesto = false
            // This is skipped once the recording is locked, so later drags have no effect.
            if (inRegistrazione && tenuto.value && !bloccato.value) {
                // Clamped to 0 so rightward drags show no offset: x = 30 gives 0 and x = -40 gives
                // -40.
                scorrimento.floatValue = minOf(0f, totale.x)
                // Cancel is checked before lock, so a drag that passes both thresholds cancels.
                // The dp limits are converted with the current density.
                if (totale.x < -110.dp.toPx()) {
                    registratore.ferma()
                    tenuto.value = false
                    scorrimento.floatValue = 0f
                    modello.sotto = "Vocale annullato."
                    fermaGesto = true
                } else if (totale.y < -80.dp.toPx()) {
                    bloccato.value = true
                    scorrimento.floatValue = 0f
                    vibra.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    fermaGesto = true
                }
            }

            // A locked recording keeps running after release. Any release that never started
            // recording counts as a tap, even after a long hold whose conditions failed.
            if (!cambio.pressed) {
                if (inRegistrazione) {
                    // alzata della pressione prolungata → fermiamo il vocale
                    if (tenuto.value && !bloccato.value) {
                        tenuto.value = false
                        scorrimento.floatValue = 0f
                        fermaVocale(registratore, modello)
                    }
                } else {
                    // pressione semplice → come un singolo tocco
                    tocca(lettore, dettatura, registratore, modello, ambito, context, chiediMicrofono)
                }
                fermaGesto = true
            }
            // consuma il cambiamento
            cambio.consume()
            // After a cancel or a lock the loop ends, so the finger's later release is not read
            // here.
            if (fermaGesto) break
        }
    }
}
