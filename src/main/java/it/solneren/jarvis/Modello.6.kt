/*
 * Keeps the chat screen's state in a ViewModel: an observable message list and the ids of selected
 * messages, plus server calls that start, open, search and delete chats. Chat actions run in
 * viewModelScope, wrap the server call in runCatching so a failure is ignored, then call
 * caricaChat and caricaOggi. Selection methods change selezionati, and scelti, testoScelto and
 * quantiFileScelti derive their results from messaggi filtered by those ids.
 */
package it.solneren.jarvis

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

class Modello(
    app: Application
) : AndroidViewModel(app) {

    val api = Api()
    val messaggi = mutableStateListOf<Messaggio>()
    /**
     * inizioSelezione never adds an id twice, while scegli toggles an id in or out.
     */
    private val selezionati = mutableStateListOf<String>()

    // chat

    fun nuovaChat() = viewModelScope.launch {
        lettore.zittisci()
        fineSelezione()
        annullaModifica()
        // A failed call is discarded, so the local list is still cleared and caricaChat still
        // runs.
        runCatching { api.chiama("/api/chat/nuova", "POST") }
        messaggi.clear()
        sotto = "Nuova chat: memoria e cronologia restano."
        caricaChat()
    }

    fun apriChat(id: String) = viewModelScope.launch {
        fineSelezione()
        annullaModifica()
        runCatching { api.chiama("/api/chat/apri", "POST", JSONObject().put("id", id)) }
        caricaOggi()
        caricaChat()
    }

    suspend fun cercaChat(q: String): List<RisultatoChat> {
        val r = api.chiama("/api/chat/cerca?q=" + URLEncoder.encode(q, "UTF-8"))
        // Any response that is not a JSON array yields an empty list instead of an error.
        val a = r as? JSONArray ?: return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            RisultatoChat(
                id = o.optString("id"),
                titolo = o.optString("titolo", "Nuova chat"),
                ora = o.optString("ora"),
                frammento = o.optString("frammento")
            )
        }
    }

    fun eliminaChat(id: String) = viewModelScope.launch {
        runCatching { api.chiama("/api/chat/elimina", "POST", JSONObject().put("id", id)) }
        caricaChat()
        caricaOggi()
    }

    // selezione dei messaggi

    fun inizioSelezione(id: String) {
        selezione = true
        if (id !in selezionati) selezionati.add(id)
    }

    fun scegli(id: String) {
        if (id in selezionati) selezionati.remove(id) else selezionati.add(id)
    }

    fun fineSelezione() {
        selezione = false
        selezionati.clear()
    }

    /**
     * AVVISO messages are always left out, even when their id is selected.
     */
    fun scelti(): List<Messaggio> =
        messaggi.filter { selezionati.contains(it.id) && it.chi != Chi.AVVISO }

    /**
     * Skips FILE messages and blank texts, trims the rest and separates them with a blank line.
     */
    fun testoScelto(): String =
        scelti()
            .filter { it.chi != Chi.FILE && it.testo.isNotBlank() }
            .joinToString("\n\n") { it.testo.trim() }

    /**
     * A FILE message counts 1 only when file is set, and any other message counts its attachments.
     * For example, a FILE message with a file plus a text message with 2 attachments gives 3.
     */
    fun quantiFileScelti(): Int =
        scelti().sumOf {
            when (it.chi) {
                Chi.FILE -> if (it.file != null) 1 else 0
                else -> it.fileAllegati.size
            }
        }

}
