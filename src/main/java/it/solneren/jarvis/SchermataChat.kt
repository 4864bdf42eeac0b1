/*
 * The chat screen: the top bar with its menu, sotto, the update bar, the search bar, the message
 * list, the selection bar while choosing messages, and the composer (quote, attachments, text
 * field, expert, stop, send or microphone). "Le mie chat" and the text-selection dialog draw over it.
 */
package it.solneren.jarvis

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch
import it.solneren.jarvis.ContenutiSchermate as S

/**
 * Stacks the top bar, notes, messages, selection bar and composer, and draws the chat list and the
 * text dialog over them. cerca is shared state so the top bar, the list and ElencoChat can all
 * open or close search. parola lives here so a word chosen in ElencoChat opens search already
 * filled.
 */
@Composable
internal fun SchermataChat(modello: Modello, onChiediMicrofono: () -> Unit) {
    val cerca = remember { mutableStateOf(false) }
    var parola by remember { mutableStateOf("") }
    var elenco by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            BarraAlta(modello, cerca) { elenco = true }
            if (modello.sotto.isNotEmpty()) Text(modello.sotto, Modifier.padding(horizontal = 16.dp), color = tenue, fontSize = 13.sp)
            BarraAggiornamento(modello)
            Messaggi(modello, cerca, parola) { parola = it }
            if (modello.selezione) BarraSelezione(modello)
            Compositore(modello, onChiediMicrofono)
        }
        // The list's second callback opens search with the word it passes; the first one only
        // hides the list.
        if (elenco) ElencoChat(modello, { elenco = false }) { cerca.value = true; parola = it }
    }
    // The dialog stays up while selezionaTesto is non-null; dismissing it and the button both
    // clear it.
    modello.selezionaTesto?.let { t ->
        AlertDialog({ modello.selezionaTesto = null }, { TextButton({ modello.selezionaTesto = null }, content = S.bottoneFineTesto) },
            text = { SelectionContainer { Text(t) } })
    }
}

@Composable
private fun BarraAlta(modello: Modello, cerca: MutableState<Boolean>, apriElenco: () -> Unit) {
    val context = LocalContext.current
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(modello.titoloChat, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The fill percentage is appended only when pieno > 0, for example "Pronto · 42%". An
            // error (red) outranks working (amber), which outranks idle (cyan).
            Text(modello.stato + if (modello.pieno > 0) " · ${modello.pieno}%" else "", fontSize = 12.sp,
                color = if (!modello.statoOk) rosso else if (modello.lavora) ambra else ciano)
        }
        IconButton({ cerca.value = !cerca.value }, content = S.iconaCerca)
        Box {
            IconButton({ menu = true }, content = S.iconaMenu)
            DropdownMenu(menu, { menu = false }) {
                // These two items flip voce and dettaturaAttiva, while the checkboxes show
                // voceStato and dettaturaStato. The checkboxes take no clicks, and the menu stays
                // open; the other items close it first.
                DropdownMenuItem(S.menuRisposteAVoce, { modello.voce = !modello.voce }, trailingIcon = { Checkbox(modello.voceStato, null) })
                DropdownMenuItem(S.menuDettatura, { modello.dettaturaAttiva = !modello.dettaturaAttiva },
                    trailingIcon = { Checkbox(modello.dettaturaStato, null) })
                DropdownMenuItem(S.menuNuovaChat, { menu = false; modello.nuovaChat() }, leadingIcon = S.iconaNuovaChat)
                DropdownMenuItem(S.menuLeMieChat, { menu = false; apriElenco() }, leadingIcon = S.iconaLeMieChat)
                if (modello.amministratore) DropdownMenuItem(S.menuImpostazioni, {
                    // Only administrators see this item, which opens the server's root URL in an
                    // external viewer.
                    menu = false; context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(modello.api.url("/"))))
                }, leadingIcon = S.iconaImpostazioni)
                DropdownMenuItem(S.menuScollega, { menu = false; modello.scollega() }, leadingIcon = S.iconaScollega)
            }
        }
    }
}

@Composable
private fun BarraAggiornamento(modello: Modello) {
    // Nothing is drawn while no update is known.
    val a = modello.aggiornamento ?: return
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // optString gives an empty name instead of throwing when versionName is missing.
        Text("Nuova versione di JARVIS: ${a.optString("versionName")}", Modifier.weight(1f), color = tenue, fontSize = 13.sp)
        val p = modello.progressoAggiornamento
        // While the download runs, the progress bar replaces Aggiorna so it cannot be pressed
        // twice.
        if (p != null) LinearProgressIndicator({ p }, Modifier.width(80.dp), color = ciano)
        else TextButton({ modello.aggiorna(context) }, content = S.bottoneAggiorna)
        IconButton({ modello.saltaAggiornamento() }, content = S.iconaChiudi)
    }
}

// L'elenco dei messaggi, con la ricerca della parola fra le bolle.
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.Messaggi(
    modello: Modello, cerca: MutableState<Boolean>, parola: String, cambiaParola: (String) -> Unit,
) {
    val lista = rememberLazyListState()
    val messaggi = modello.messaggi
    // Le occorrenze come (riga, n-esima nella riga); si parte dalla più recente.
    val trovati by remember(parola) { derivedStateOf {
        // Every occurrence in a message gives one pair. If message 0 holds the word once and
        // message 3 holds it twice, the list is [(0,0),(3,0),(3,1)]. It is empty while search is
        // closed or the word is blank.
        if (!cerca.value || parola.isBlank()) emptyList() else messaggi.flatMapIndexed { i, m ->
            occorrenze(m.testo, parola).mapIndexed { k, _ -> i to k }.toList() }
    } }
    // The step count back from the newest hit goes back to 0 whenever the word changes.
    var daFondo by remember(parola) { mutableIntStateOf(0) }
    // mod with maxOf(1, …) wraps both ways and never divides by zero. With 3 hits, 0 picks index 2
    // (the newest), 1 picks index 1, and -1 gives (-1).mod(3)=2, so index 0. With no hits the
    // index is -1, and getOrNull gives null.
    val attuale = trovati.getOrNull(trovati.size - 1 - daFondo.mod(maxOf(1, trovati.size)))
    LaunchedEffect(attuale) { attuale?.let { lista.animateScrollToItem(it.first) } }
    // Keying on the count and on the last text's length keeps a streaming reply scrolled into
    // view. This is skipped while searching, so it does not override the jump to a hit.
    LaunchedEffect(messaggi.size, messaggi.lastOrNull()?.testo?.length) {
        if (!cerca.value && messaggi.isNotEmpty()) lista.scrollToItem(messaggi.size - 1)
    }
    if (cerca.value) Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(parola, cambiaParola, Modifier.weight(1f), singleLine = true, placeholder = S.iconaCerca)
        // The counter counts from the oldest hit: with 3 hits it starts at "3/3", and one press of
        // the up arrow shows "2/3".
        Text(if (trovati.isEmpty()) "0" else "${trovati.size - daFondo.mod(trovati.size)}/${trovati.size}", color = tenue, fontSize = 12.sp)
        IconButton({ daFondo++ }) { Icon(Icons.Filled.KeyboardArrowUp, "Precedente") }
        IconButton({ daFondo-- }) { Icon(Icons.Filled.KeyboardArrowDown, "Successivo") }
        IconButton({ cerca.value = false }, content = S.iconaChiudi)
    }
    val riga = SchermataChatIndexedItem(messaggi, modello.indiceModifica(), modello, parola, attuale, cerca)
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), lista, PaddingValues(vertical = 8.dp)) {
        // Each row's key comes from its message's id, through the lambda given here.
        items(messaggi.size, SchermataChatIndexedKey({ _, m -> (m as Messaggio).id }, messaggi),
            SchermataChatIndexedNoContentType(messaggi)) { riga(this, it) }
        // While a question is being edited, a notice and a cancel button follow the last message.
        if (modello.modifica != null) {
            item(content = S.avvisoModifica)
            item { Box(Modifier.fillMaxWidth(), Alignment.Center) { TextButton({ modello.annullaModifica() }, content = S.bottoneAnnullaModifica) } }
        }
    }
}

@Composable
private fun BarraSelezione(modello: Modello) {
    val context = LocalContext.current
    val ambito = rememberCoroutineScope()
    val preparo = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("${modello.selezionati.size} scelti", Modifier.weight(1f).padding(start = 8.dp))
        // Replying turns the selected text into the quote and then leaves selection mode.
        TextButton({ modello.citazione = modello.testoScelto(); modello.fineSelezione() }) { S.menuRispondi() }
        TextButton({
            // The flag is set before the launch, so the button is disabled at once while the
            // forward is prepared.
            preparo.value = true
            ambito.launch { InoltraSelezione(modello.quantiFileScelti(), modello, context, preparo).inoltra() }
        }, enabled = !preparo.value) { S.menuInoltra() }
        TextButton({ modello.fineSelezione() }, content = S.bottoneFineSelezione)
    }
}

@Composable
private fun Compositore(modello: Modello, onChiediMicrofono: () -> Unit) {
    val context = LocalContext.current
    // rememberSaveable keeps the draft through configuration changes.
    var testo by rememberSaveable { mutableStateOf("") }
    val dettatura = remember { Dettatura(context) }
    // The callback is reassigned on every recomposition so it writes to this composition's draft.
    // It adds a space, and trim drops that space when the draft is empty: "" and "ciao" give "
    // ciao", which becomes "ciao".
    dettatura.finito = { t -> if (t.isNotEmpty()) testo = "$testo $t".trim() }
    // Text pushed by the model replaces the draft and is then cleared, so the same value is not
    // applied twice.
    LaunchedEffect(modello.testoDaScrivere) { modello.testoDaScrivere?.let { testo = it; modello.testoDaScrivere = null } }
    LaunchedEffect(modello.testoCondiviso) { modello.testoCondiviso?.let { testo = it; modello.testoCondiviso = null } }
    val registratore = remember { Registratore(context) }
    (modello.citazione ?: modello.citazioneFile)?.let { c ->
        Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The label is the quoted text if there is one. Otherwise it is the text of the
            // message whose file id equals citazioneFile, and failing that the id itself.
            val nome = modello.citazione ?: modello.messaggi.firstOrNull { it.file?.id == c }?.testo ?: c
            Text("↪ $nome", Modifier.weight(1f), color = tenue, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            IconButton({ modello.citazione = null; modello.citazioneFile = null }, content = S.iconaChiudi)
        }
    }
    val allegati = modello.allegati
    if (allegati.isNotEmpty()) LazyRow(contentPadding = PaddingValues(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(allegati.size, SchermataChatItemsKey({ (it as Allegato).id }, allegati),
            SchermataChatItemsContentType(SchermataChatNullKey, allegati)) { SchermataChatAllegatoItem(allegati, modello)(this, it) }
    }
    // Held and locked are shared between the voice bar and the microphone gesture, so both see the
    // same recording mode.
    val tenuto = remember { mutableStateOf(false) }
    val bloccato = remember { mutableStateOf(false) }
    BarraVocale(modello, registratore, tenuto, bloccato)
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        MenuAllega()
        // While dictating, the field shows the draft plus the partial dictation and is read-only,
        // so typing cannot clash with it.
        OutlinedTextField(if (dettatura.ascolta) "$testo ${dettatura.detto}".trim() else testo, { testo = it }, Modifier.weight(1f),
            placeholder = { Text("Scrivi a JARVIS…") }, maxLines = 5, readOnly = dettatura.ascolta)
        IconToggleButton(modello.esperto, { modello.esperto = it }) {
            Icon(Icons.Filled.School, "Esperto", tint = if (modello.esperto) ambra else tenue)
        }
        // Ferma shows alongside send or the microphone while a reply is being produced.
        if (modello.lavora) IconButton({ modello.interrompi() }) { Icon(Icons.Filled.Stop, "Ferma", tint = rosso) }
        // Send replaces the microphone as soon as there is non-blank text or any attachment.
        if (testo.isNotBlank() || allegati.isNotEmpty()) IconButton({
            // Finché un file sta arrivando al server invia non manda niente: il testo resta.
            val pronto = allegati.none { it.stato == StatoAllegato.INVIO }
            modello.invia(testo)
            if (pronto) testo = ""
        }, Modifier.background(ciano, CircleShape), content = S.iconaInvia)
        else Microfono(modello, dettatura, registratore, tenuto, bloccato, onChiediMicrofono)
    }
}

// "Allega": file, foto, fotocamera o un documento, tutti verso MainActivity.allegaUri.
@Composable
private fun MenuAllega() {
    // This composable must run inside MainActivity; any other context makes the cast throw
    // ClassCastException.
    val attivita = LocalContext.current as MainActivity
    val ambito = rememberCoroutineScope()
    var menu by remember { mutableStateOf(false) }
    // The camera URI is kept here because TakePicture only returns a boolean.
    var scatto by remember { mutableStateOf<Uri?>(null) }
    val file = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        ambito.launch { allegaFileMultipli(it, attivita) }
    }
    val foto = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) {
        ambito.launch { allegaFotoUri(it, attivita) }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        scatto?.let { u -> if (ok) ambito.launch { allegaUnoCamera(attivita, u) } }
    }
    val foglio = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u ->
        u?.let { ambito.launch { allegaUnoFoglio(attivita, it) } }
    }
    Box {
        IconButton({ menu = true }, content = S.iconaAllega)
        DropdownMenu(menu, { menu = false }) {
            DropdownMenuItem({ Text("Foto") }, { menu = false; foto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) })
            DropdownMenuItem({ Text("Fotocamera") }, {
                menu = false
                // Each shot gets its own file under file-jarvis/scatti in the cache, named by the
                // current millis; mkdirs creates the folder if it is missing.
                val f = File(attivita.cacheDir, "file-jarvis/scatti").apply { mkdirs() }.let { File(it, "foto-${System.currentTimeMillis()}.jpg") }
                // The authority is the package name plus ".file", the same one the update test
                // checks.
                scatto = FileProvider.getUriForFile(attivita, attivita.packageName + ".file", f).also { camera.launch(it) }
            })
            DropdownMenuItem({ Text("File") }, { menu = false; file.launch("*/*") })
            DropdownMenuItem({ Text("Documento") }, { menu = false; foglio.launch(arrayOf("*/*")) })
        }
    }
}
