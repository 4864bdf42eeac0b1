/*
 * "Le mie chat", drawn over the chat screen: the list of chats (open, delete after a confirmation,
 * new) and, while a word is written, the chats that contain it.
 */
package it.solneren.jarvis

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import it.solneren.jarvis.ContenutiSchermate as S

/**
 * Full-screen layer over the chat: a blank query lists the chats, any other query lists the search
 * results. Back, Chiudi and choosing Nuova all call chiudi.
 */
@Composable
internal fun ElencoChat(modello: Modello, chiudi: () -> Unit, cercaNellaChat: (String) -> Unit) {
    // daEliminare holds the chat waiting for delete confirmation; null means no dialog is open.
    var q by remember { mutableStateOf("") }
    var risultati by remember { mutableStateOf(emptyList<RisultatoChat>()) }
    val daEliminare = remember { mutableStateOf<ChatInfo?>(null) }
    // Si cerca quando si smette di scrivere; una ricerca vuota non chiama niente.
    LaunchedEffect(q) {
        // LaunchedEffect restarts on every change of q and cancels the previous delay, so only a
        // query left untouched for 300 ms is searched. Typing "a" then "ab" within that time
        // searches just "ab", and clearing first hides results from the older query.
        risultati = emptyList()
        if (q.isBlank()) return@LaunchedEffect
        delay(300)
        // Any failure of cercaChat shows no results instead of an error; the query is trimmed
        // before it is sent.
        risultati = runCatching { modello.cercaChat(q.trim()) }.getOrDefault(emptyList())
    }
    // The back gesture closes this layer instead of leaving the chat screen.
    BackHandler(onBack = chiudi)
    Surface(Modifier.fillMaxSize(), color = sfondo, contentColor = Color.White) {
        Column {
            Row(Modifier.fillMaxWidth().padding(start = 18.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { S.menuLeMieChat() }
                TextButton({ modello.nuovaChat(); chiudi() }, content = S.bottoneNuova)
                TextButton(chiudi, content = S.bottoneChiudi)
            }
            OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp), singleLine = true,
                placeholder = { Text("Cerca nelle chat") })
            // weight(1f) gives the list all the height left under the header row and the search
            // field.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                val chat = modello.chat
                // This uses the same blank test as the search effect, so a query of only spaces
                // shows the full list.
                if (q.isBlank()) {
                    // Each row is keyed by the chat's id, with content type "chat"; the row
                    // content receives the daEliminare state, so a delete request can open the
                    // dialog below.
                    items(chat.size, ElencoChatChiavi({ (it as ChatInfo).id }, chat), ElencoChatTipi({ "chat" }, chat)) {
                        ElencoChatItemContent(chat, modello, chiudi, daEliminare)(this, it)
                    }
                    // With no chats at all, a single button creates the first one and closes the
                    // layer.
                    if (chat.isEmpty()) item { TextButton({ modello.nuovaChat(); chiudi() }, content = S.bottonePrimaChat) }
                } else {
                    // Built from the current results and the trimmed query, so each Voce row knows
                    // which word to look for when a result is chosen.
                    val voce = ElencoChatVoce(risultati, modello, chiudi, cercaNellaChat, q.trim())
                    items(risultati.size, ElencoChatChiavi({ (it as RisultatoChat).id }, risultati), ElencoChatTipi({ "voce" }, risultati)) {
                        with(voce) { Voce(it) }
                    }
                }
            }
        }
    }
    // Confirming clears the state and then deletes by id; dismissing or Annulla only clears it.
    // The dialog shows the chat's title as its text.
    daEliminare.value?.let { c ->
        AlertDialog({ daEliminare.value = null }, { TextButton({ daEliminare.value = null; modello.eliminaChat(c.id) }, content = S.bottoneElimina) },
            dismissButton = { TextButton({ daEliminare.value = null }, content = S.bottoneAnnullaElimina) },
            title = S.titoloElimina, text = { Text(c.titolo) })
    }
}
