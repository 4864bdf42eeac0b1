/*
 * The microphone control of the composer: the gesture of SchermataChatPointerGesture run for each
 * touch, the permission check, the tap (stop reading, dictation, send a locked recording) and the
 * bar shown while recording, with its duration, volume, slide hints and, once locked, cancel/send.
 */
package it.solneren.jarvis

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import it.solneren.jarvis.ContenutiSchermate as S

/** Il permesso del microfono c'è; se manca lo chiede e lo dice. */
internal fun microfonoOk(context: Context, chiediMicrofono: () -> Unit, modello: Modello): Boolean {
    // The permission is checked before anything else, so when it is already granted the call
    // returns true and sotto is left untouched.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return true
    // The request is only started here; the grant arrives later, so the caller gets false now and
    // the user has to tap again.
    chiediMicrofono()
    modello.sotto = "Serve il permesso del microfono: concedilo e riprova."
    return false
}

/** Tocco semplice: zittisce, chiude la dettatura, manda il vocale bloccato, oppure detta. */
internal fun tocca(
    lettore: Lettore, dettatura: Dettatura, registratore: Registratore, modello: Modello,
    ambito: CoroutineScope, context: Context, chiediMicrofono: () -> Unit,
) {
    // The branches are checked in order and only the first true one runs. If the reader is
    // speaking while dictation is also listening, the tap only silences the reader.
    when {
        lettore.staParlando -> lettore.zittisci()
        dettatura.ascolta -> dettatura.chiudi()
        registratore.registra -> fermaVocale(registratore, modello)
        // With dictation off in the model or unavailable on the device, a tap only shows the hint
        // about holding for a voice note.
        !modello.dettaturaStato || !dettatura.disponibile -> modello.sotto = "Tieni premuto il microfono per registrare un vocale."
        // The permission check is the condition itself, so the permission is requested only when
        // every earlier branch was false.
        microfonoOk(context, chiediMicrofono, modello) -> dettatura.inizia()
    }
}

/** Ferma la registrazione e manda il vocale; senza byte non manda niente. */
internal fun fermaVocale(registratore: Registratore, modello: Modello) {
    // ferma can give null or an empty array, and in both cases nothing is sent.
    val dati = registratore.ferma()
    if (dati != null && dati.isNotEmpty()) modello.mandaVocale(dati)
}

/**
 * Draws the microphone icon and hands every touch sequence to one gesture object, which also moves
 * the icon sideways through scorrimento while the user slides.
 */
@Composable
internal fun Microfono(
    modello: Modello, dettatura: Dettatura, registratore: Registratore,
    tenuto: MutableState<Boolean>, bloccato: MutableState<Boolean>, chiediMicrofono: () -> Unit,
) {
    val context = LocalContext.current
    val ambito = rememberCoroutineScope()
    val vibra = LocalHapticFeedback.current
    val scorrimento = remember { mutableFloatStateOf(0f) }
    // The gesture is remembered without keys, so it keeps the objects and states from the first
    // composition even if later calls pass other ones.
    val gesto = remember {
        SchermataChatPointerGesture(modello.lettore, dettatura, registratore, vibra, modello, context, chiediMicrofono,
            tenuto, bloccato, scorrimento, ambito)
    }
    // The icon is red while recording, dictation or reading is active, and cyan otherwise.
    val attivo = registratore.registra || dettatura.ascolta || modello.lettore.staParlando
    Box(Modifier.size(48.dp).offset { IntOffset(scorrimento.floatValue.roundToInt(), 0) }
        .pointerInput(Unit) { awaitEachGesture { with(gesto) { invoke() } } }, Alignment.Center) {
        Icon(Icons.Filled.Mic, "Microfono", tint = if (attivo) rosso else ciano)
    }
}

@Composable
internal fun BarraVocale(modello: Modello, registratore: Registratore, tenuto: MutableState<Boolean>, bloccato: MutableState<Boolean>) {
    // Whenever recording stops, by any path, held and locked are reset so the next recording
    // starts unlocked; this also runs on first composition.
    LaunchedEffect(registratore.registra) { if (!registratore.registra) { tenuto.value = false; bloccato.value = false } }
    // When not recording, the early return drops the bar, and with it the ticker below, which is
    // cancelled.
    if (!registratore.registra) return
    val battito = remember { mutableIntStateOf(0) }
    // The counter is bumped every 200 ms, and reading it on the next line makes the bar recompose
    // about five times a second, redrawing the duration.
    LaunchedEffect(Unit) { while (true) { delay(200); battito.intValue++ } }
    battito.intValue
    // toInt truncates, so 75.9 seconds becomes 75 and shows "● 1:15".
    val s = registratore.durata.toInt()
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("● %d:%02d".format(s / 60, s % 60), color = rosso)
        LinearProgressIndicator({ registratore.volume }, Modifier.width(48.dp).padding(horizontal = 8.dp), color = rosso)
        // Once locked, Annulla stops and discards the bytes while Invia sends them through
        // fermaVocale; before locking only the slide hints show.
        if (bloccato.value) {
            TextButton({ registratore.ferma(); modello.sotto = "Vocale annullato." }, content = S.bottoneAnnullaVocale)
            TextButton({ fermaVocale(registratore, modello) }, content = S.bottoneInviaVocale)
        } else Text("◀ scorri per annullare · ▲ per bloccare", color = tenue, fontSize = 12.sp)
    }
}
