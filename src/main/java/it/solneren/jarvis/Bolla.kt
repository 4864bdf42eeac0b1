/*
 * One message of the chat as a bubble (a notice for AVVISO, a file card for FILE), with its quote,
 * note, expert mark, the attachments it carries and the menu of a long press; the attachment card
 * of the composer; and the highlighting of a searched word.
 */
package it.solneren.jarvis

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import it.solneren.jarvis.ContenutiSchermate as S

/** Dove compare la parola nel testo, senza badare alle maiuscole. */
internal fun occorrenze(testo: String, parola: String) = Regex(Regex.escape(parola), RegexOption.IGNORE_CASE).findAll(testo)

/** Il testo con la parola cercata evidenziata; l'occorrenza [attuale] in ambra. */
fun evidenzia(testo: String, parola: String?, attuale: Int = -1): AnnotatedString = buildAnnotatedString {
    // The whole text goes in first, and styles are then laid over ranges of it, so the characters
    // never change and only the spans do.
    append(testo)
    // A null or empty word gives the plain text; an empty pattern would otherwise match between
    // every pair of characters.
    if (parola.isNullOrEmpty()) return@buildAnnotatedString
    // k counts matches in order, and the match whose index equals attuale is drawn in ambra.
    // Example: for "Ciao ciao", word "ciao" and attuale 1, ranges 0..3 and 5..8 are found and only
    // the second is ambra. The default of -1 marks no match as current; last + 1 is needed because
    // addStyle's end is exclusive.
    occorrenze(testo, parola).forEachIndexed { k, r ->
        addStyle(if (k == attuale) SpanStyle(color = sfondo, background = ambra) else SpanStyle(background = ciano.copy(alpha = .35f)),
            r.range.first, r.range.last + 1)
    }
}

/**
 * Needed for combinedClickable. The function draws one message and keeps the long-press menu, the
 * report dialog and the file download state.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Bolla(messaggio: Messaggio, modello: Modello, parola: String?, evidenziata: Int) {
    val m = messaggio
    // Notices are plain centred text with highlighting, and they return before any state is
    // remembered, so they have no menu and no long press.
    if (m.chi == Chi.AVVISO) {
        Text(evidenzia(m.testo, parola, evidenziata), Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp),
            color = ambra, fontSize = 13.sp, textAlign = TextAlign.Center)
        return
    }
    val context = LocalContext.current
    val ambito = rememberCoroutineScope()
    val appunti = LocalClipboardManager.current
    var menu by remember { mutableStateOf(false) }
    var segnala by remember { mutableStateOf(false) }
    // These three states live here, not in SchedaFile, because both the card's buttons and the
    // menu's Inoltra entry pass them to condividiSchedaFile, sharing one local file, one progress
    // value and one error.
    val fileState = remember { mutableStateOf<File?>(null) }
    val progresso = remember { mutableStateOf<Float?>(null) }
    val errore = remember { mutableStateOf<String?>(null) }
    // Own messages align to the end on a dark blue background; all others align to the start.
    val tu = m.chi == Chi.TU
    Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp), if (tu) Alignment.CenterEnd else Alignment.CenterStart) {
        // Width is capped at 320dp. A selected message (its id is in selezionati) takes the
        // translucent ciano background instead of either bubble colour.
        Column(Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(14.dp))
            .background(if (m.id in modello.selezionati) ciano.copy(alpha = .3f) else if (tu) Color(0xFF1D3B4D) else Color(0xFF17202B))
            .combinedClickable(onLongClick = { if (!modello.selezione) menu = true }) { if (modello.selezione) modello.scegli(m.id) }
            .padding(10.dp)) {
            m.citazione?.let { Text("↪ $it", color = tenue, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
            if (m.esperto) Text("Esperto", color = ambra, fontSize = 11.sp)
            val f = m.file
            // A message carrying a file shows the file card in place of its text.
            if (f != null) SchedaFile(f, modello, fileState, progresso, errore)
            else Text(evidenzia(m.testo.ifEmpty { if (m.scrive) "…" else "" }, parola, evidenziata))
            if (m.fileAllegati.isNotEmpty()) AllegatiBolla(m.fileAllegati, modello)
            m.nota?.let { Text(it, color = ambra, fontSize = 12.sp) }
        }
        DropdownMenu(menu, { menu = false }) {
            val f = m.file
            // File messages get only three entries. The return stops the text entries below from
            // being added after them.
            if (f != null) {
                DropdownMenuItem(S.menuRispondiFile, { menu = false; modello.citazioneFile = f.id }, leadingIcon = S.iconaRispondiFile)
                DropdownMenuItem(S.menuInoltraFile, {
                    menu = false; ambito.launch { condividiSchedaFile(fileState, progresso, modello, f, errore, context) }
                }, leadingIcon = S.iconaInoltraFile)
                DropdownMenuItem(S.menuSelezionaFile, { menu = false; modello.inizioSelezione(m.id) }, leadingIcon = S.iconaSelezionaFile)
                return@DropdownMenu
            }
            // The raw text is copied, without the search highlighting.
            DropdownMenuItem(S.menuCopia, { menu = false; appunti.setText(AnnotatedString(m.testo)) }, leadingIcon = S.iconaCopia)
            DropdownMenuItem(S.menuSelezionaTesto, { menu = false; modello.selezionaTesto = m.testo }, leadingIcon = S.iconaSelezionaTesto)
            // Only your own messages can be edited; Ascolta and Segnala below are offered only on
            // messages that are not yours.
            if (tu) DropdownMenuItem(S.menuModifica, { menu = false; modello.iniziaModifica(m) }, leadingIcon = S.iconaModifica)
            DropdownMenuItem(S.menuInoltra, {
                menu = false; ambito.launch { condividiConAllegati(m, context, modello) }
            }, leadingIcon = S.iconaInoltra)
            DropdownMenuItem(S.menuSeleziona, { menu = false; modello.inizioSelezione(m.id) }, leadingIcon = S.iconaSeleziona)
            if (!tu) DropdownMenuItem(S.menuAscolta, { menu = false; modello.ascolta(m.testo) }, leadingIcon = S.iconaAscolta)
            DropdownMenuItem(S.menuRispondi, { menu = false; modello.citazione = m.testo }, leadingIcon = S.iconaRispondi)
            if (!tu) DropdownMenuItem(S.menuSegnala, { menu = false; segnala = true }, leadingIcon = S.iconaSegnala)
        }
    }
    // The dialog is composed outside the bubble. motivo is remembered inside the if, so it starts
    // empty each time the dialog opens. Confirming sends the text with a reason that may be empty.
    if (segnala) {
        var motivo by remember { mutableStateOf("") }
        AlertDialog({ segnala = false }, { TextButton({ segnala = false; modello.segnala(m.testo, motivo) }, content = S.bottoneSegnala) },
            dismissButton = { TextButton({ segnala = false }, content = S.bottoneAnnullaSegnala) }, title = S.titoloSegnala,
            text = { OutlinedTextField(motivo, { motivo = it }, label = S.etichettaMotivo) })
    }
}

// Un file mandato da JARVIS: apri, salva, condividi, cerca un file simile.
@Composable
private fun SchedaFile(f: FileJarvis, modello: Modello, fileState: MutableState<File?>, progresso: MutableState<Float?>, errore: MutableState<String?>) {
    val context = LocalContext.current
    val ambito = rememberCoroutineScope()
    val dove = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(f.mime.ifEmpty { "*/*" })) { uri ->
        val file = fileState.value
        if (uri != null && file != null) ambito.launch { salvaSceltaUri(modello, f, context, uri, file) }
    }
    Text(f.nome, fontWeight = FontWeight.SemiBold)
    Text(f.dimensione, color = tenue, fontSize = 12.sp)
    // The bar appears only while progresso holds a value; null hides it.
    progresso.value?.let { p -> LinearProgressIndicator({ p }, Modifier.fillMaxWidth(), color = ciano) }
    errore.value?.let { Text(it, color = rosso, fontSize = 12.sp) }
    Row {
        // Each action runs in its own coroutine but shares the same fileState, progresso and
        // errore.
        TextButton({ ambito.launch { apriSchedaFile(fileState, progresso, modello, f, errore, context) } }, content = S.bottoneApri)
        TextButton({ ambito.launch { salvaSchedaFile(modello, f, dove, fileState, progresso, errore, context) } }, content = S.bottoneSalva)
        TextButton({ ambito.launch { condividiSchedaFile(fileState, progresso, modello, f, errore, context) } }, content = S.bottoneCondividi)
    }
    // Only fills in the quoted file and a request text for the composer; nothing is sent until the
    // user sends it.
    TextButton({ modello.citazioneFile = f.id; modello.testoDaScrivere = "Cercami un file simile a questo." }, content = S.bottoneCercaSimile)
}

// Gli allegati di una domanda mandata: anteprima delle immagini, un tocco li apre.
@Composable
private fun AllegatiBolla(nomi: List<String>, modello: Modello) {
    val context = LocalContext.current
    val ambito = rememberCoroutineScope()
    // Each attachment name keys its own busy flag and preview, so the states follow the name
    // rather than its position in the list.
    for (n in nomi) {
        // The readable name decides the preview and the label, while the raw name n is what
        // loading and opening receive.
        val nome = modello.api.nomeLeggibile(n)
        val lavora = remember(n) { mutableStateOf(false) }
        // A preview is tried only when the readable name ends in an image extension, in any case.
        // For example, "Foto.JPG" is loaded on the IO dispatcher, while "doc.pdf" keeps null and
        // shows the 📎 label.
        val anteprima by produceState<ImageBitmap?>(null, n) {
            if (Regex("\\.(jpe?g|png|webp|gif|bmp)$", RegexOption.IGNORE_CASE).containsMatchIn(nome))
                value = withContext(Dispatchers.IO) { caricaAnteprimaMieiFile(modello, n, nome) }
        }
        // The busy flag is set before the coroutine starts so the spinner shows at once;
        // apriMieiFile receives the same state.
        Box(Modifier.padding(top = 6.dp).clickable { lavora.value = true; ambito.launch { apriMieiFile(modello, n, context, lavora) } }) {
            anteprima?.let { Image(it, nome, Modifier.size(120.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop) }
                ?: Text("📎 $nome", color = ciano, fontSize = 13.sp)
            // A small spinner is drawn over the preview or label while the attachment is being
            // opened.
            if (lavora.value) CircularProgressIndicator(Modifier.size(18.dp).align(Alignment.Center), strokeWidth = 2.dp)
        }
    }
}

@Composable
fun TesseraAllegato(allegato: Allegato, modello: Modello) {
    // Keyed on the file, so the preview is decoded again only when the attachment's file changes.
    // A null file leaves the value null and shows the 📎 placeholder.
    val anteprima by produceState<ImageBitmap?>(null, allegato.file) {
        value = allegato.file?.let { f -> withContext(Dispatchers.IO) {
            // inSampleSize 8 decodes at one eighth of each side, so 4000×3000 becomes 500×375,
            // enough for a 56dp thumbnail. decodeFile returns null for data that is not an image,
            // which keeps the placeholder.
            BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = 8 })?.asImageBitmap()
        } }
    }
    Column(Modifier.width(112.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFF17202B)).padding(6.dp)) {
        Box(Modifier.fillMaxWidth().height(56.dp)) {
            anteprima?.let { Image(it, allegato.nome, Modifier.fillMaxWidth().height(56.dp), contentScale = ContentScale.Crop) }
                ?: Text("📎", Modifier.align(Alignment.Center), fontSize = 24.sp)
            // The remove button sits at the top-right corner of the thumbnail and calls togli with
            // this attachment.
            IconButton({ modello.togli(allegato) }, Modifier.align(Alignment.TopEnd).size(28.dp), content = S.iconaTogliAllegato)
        }
        Text(allegato.nome, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
        // As an expression, this when must cover every StatoAllegato, so a new state will not
        // compile until it gets a label and colour here.
        val (testo, colore) = when (allegato.stato) {
            StatoAllegato.INVIO -> "invio…" to tenue
            StatoAllegato.PRONTO -> "pronto" to ciano
            StatoAllegato.ATTESA -> "attende la rete" to ambra
            StatoAllegato.ERRORE -> "non inviato" to rosso
        }
        Text(testo, color = colore, fontSize = 11.sp)
    }
}
