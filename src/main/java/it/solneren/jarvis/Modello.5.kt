/*
 * Holds the state of a chat screen backed by a server, keeping messages, selected message ids and
 * chats in Compose state lists so that edits show up in the UI. impostaStato turns a server status
 * into display text, and it starts or stops a once-per-second elapsed-time timer while the server
 * is busy. caricaOggi and caricaChat fetch JSON through api.chiama and rebuild their lists. On any
 * exception or unexpected response type they return without changing anything.
 */
package it.solneren.jarvis

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class Modello(application: Application) : AndroidViewModel(application) {

    private val api: Api

    private val messaggi = androidx.compose.runtime.mutableStateListOf<Messaggio>()

    /**
     * Holds message ids; caricaOggi drops any id whose message is no longer in messaggi.
     */
    private val selezionati = androidx.compose.runtime.mutableStateListOf<String>()

    private val chat = androidx.compose.runtime.mutableStateListOf<ChatInfo>()

    /** L'app è in primo piano. */
    var inPrimoPiano = false

    /**
     * Epoch milliseconds at which the current busy phase began; it is set only when the timer
     * starts, so consecutive busy states such as penso then cerco keep counting from the first
     * one.
     */
    private var lavoroDa = 0L

    /**
     * Non-null exactly while the timer runs; the null check in impostaStato prevents starting a
     * second timer.
     */
    private var orologio: Job? = null

    /**
     * Returns null when the entry has no id, so caricaOggi skips such file entries.
     */
    private fun fileDa(e: JSONObject): FileJarvis? {
        val id = e.optString("id")
        if (id.isEmpty()) return null
        return FileJarvis(id, e.optString("nome"), e.optString("dimensione"), e.optString("mime"))
    }

    /** Traduce lo stato del server nel testo mostrato sul telefono. */
    fun impostaStato(s: String) {
        // Any status not in the map, including an empty one, shows as "Pronto".
        val nome = mapOf(
            "ascolto" to "In ascolto sul server",
            "trascrivo" to "Capisce…",
            "sento" to "Sente qualcuno sul server",
            "conversazione" to "Pronto",
            "pausa" to "Microfono del server in pausa",
            "spento" to "Spento sul server",
            "cerco" to "Sta cercando…",
            "parlo" to "Risponde…",
            "controllo" to "Lavora sui file…",
            "penso" to "Sta pensando…",
            "attesa" to "Pronto",
        )[s] ?: "Pronto"
        stato = nome
        statoOk = s != "spento"
        val occupato = s == "penso" || s == "controllo" || s == "cerco"
        lavora = occupato
        if (occupato) {
            // Per quanto Jarvis sta lavorando: con i lavori lunghi non si capisce altrimenti se procede
            if (orologio == null) {
                lavoroDa = System.currentTimeMillis()
                orologio = viewModelScope.launch {
                    while (isActive) {
                        delay(1000)
                        // For example, 75 seconds elapsed gives "1 min 15 s", while 9 seconds
                        // leaves the plain label unchanged.
                        val s = ((System.currentTimeMillis() - lavoroDa) / 1000).toInt()
                        if (s >= 10) {  // sotto i dieci secondi il contatore non serve
                            val tempo = if (s < 60) "$s s" else "${s / 60} min ${s % 60} s"
                            stato = "$nome · $tempo"
                        }
                    }
                }
            }
        } else {
            // Clearing the job lets the next busy status start a fresh timer counting from zero.
            orologio?.cancel()
            orologio = null
        }
    }

    /** Scarica la cronologia di oggi. */
    suspend fun caricaOggi() {
        val arr = runCatching { api.chiama("/api/oggi") as? JSONArray }.getOrNull() ?: return
        // I messaggi con una nota si tengono a parte e tornano in coda all'elenco.
        val note = messaggi.filter { it.nota != null }
        val nuovi = ArrayList<Messaggio>()
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            when (e.optString("chi")) {
                "in_corso" -> {
                    // An unfinished turn becomes two bubbles: the question and a Jarvis reply
                    // marked as waiting.
                    nuovi.add(Messaggio(Chi.TU, e.optString("domanda"), citazione = testo(e, "citazione")))
                    nuovi.add(Messaggio(Chi.JARVIS, e.optString("testo"), esperto = e.optBoolean("esperto"), attesa = true))
                }
                "tu" -> {
                    val allegati = e.optJSONArray("file_allegati")?.let { a ->
                        (0 until a.length()).map { a.getString(it) }
                    } ?: emptyList()
                    val bolla = if (allegati.isNotEmpty())
                        // With attachments, this also removes a final line that starts with the
                        // paperclip marker, since the files are carried in foto instead.
                        e.optString("testo").replace(Regex("^[📱🌐]\\s*"), "").replace(Regex("\n📎 .*$"), "")
                    else e.optString("testo").replace(Regex("^[📱🌐]\\s*"), "")
                    nuovi.add(Messaggio(Chi.TU, bolla, citazione = testo(e, "citazione"), foto = allegati))
                }
                "file" -> fileDa(e)?.let { nuovi.add(Messaggio(Chi.FILE, it.nome, file = it)) }
                else -> nuovi.add(
                    Messaggio(Chi.JARVIS, e.optString("testo"), esperto = e.optBoolean("esperto"),
                        citazione = testo(e, "citazione")),
                )
            }
        }
        // Una bolla già presente (stesso mittente, testo e file) tiene la sua id; le note restano fuori dall'accoppiamento.
        val da = messaggi.filter { it.nota == null }.toMutableList()
        // Each old message can be matched only once because it is removed from da, so two
        // identical bubbles keep two distinct ids; unmatched messages keep the id they were built
        // with.
        val accoppiati = nuovi.map { n ->
            val i = da.indexOfFirst { it.chi == n.chi && it.testo == n.testo && it.file?.id == n.file?.id }
            if (i >= 0) n.copy(id = da.removeAt(i).id) else n
        }
        messaggi.clear(); messaggi.addAll(accoppiati + note)
        // Selections whose message vanished in the reload are dropped.
        selezionati.retainAll(messaggi.map { it.id }.toSet())
    }

    suspend fun caricaChat() {
        val r = runCatching { api.chiama("/api/chat") as? JSONObject }.getOrNull() ?: return
        chatAttiva = r.optString("attiva")
        // A missing or zero soglia makes the fill percentage 0.
        val soglia = r.optDouble("soglia", 0.0)
        val lista = r.optJSONArray("chat") ?: JSONArray()
        // The list is cleared only after a successful fetch, so a failed call keeps the old chats.
        chat.clear()
        for (i in 0 until lista.length()) {
            val e = lista.getJSONObject(i)
            val id = e.optString("id")
            chat.add(ChatInfo(
                id,
                e.optString("titolo", "Nuova chat"),
                e.optString("aggiornata"),
                e.optInt("messaggi"),
            ))
            if (e.optString("id") == chatAttiva) {
                titoloChat = e.optString("titolo", "Nuova chat")
                // For example, 3000 tokens against a soglia of 4000 gives 75; anything past the
                // threshold is capped at 100.
                pieno = if (soglia > 0) minOf(100, (e.optDouble("token", 0.0) / soglia * 100).toInt()) else 0
            }
        }
    }

}
