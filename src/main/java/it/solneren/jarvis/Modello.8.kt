/*
 * Sends the user's question and its attachments to the server and keeps the chat bubbles in step.
 * A send goes straight to "/api/scrivi" only when the line is up, nothing is queued, no send is in
 * flight and no file is still waiting. Any other send is held in a queue with its waiting files.
 * The fields attesa, coda, codaFile and inLinea are shared between invia and manda and decide
 * which path a send takes.
 */
package it.solneren.jarvis

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class Modello(app: Application) : AndroidViewModel(app) {

    /**
     * The token is read once, when the view model is built.
     */
    private val api = Api(Comune.utente(app).token)

    val messaggi = mutableStateListOf<Messaggio>()           // i fumetti a schermo
    val allegati = mutableStateListOf<Allegato>()            // i file della domanda da scrivere
    val selezionati = mutableStateListOf<String>()           // id messaggi evidenziati
    private var allegatiModifica: List<String> = emptyList()
    /**
     * True while manda is running, so invia queues instead of sending a second request at the same
     * time.
     */
    private var attesa = false

    private var ridAttivo = ""
    private var frasi = 0                                    // quante frasi già lette in streaming

    // richieste non ancora mandate, e i file ancora in attesa per ciascun rid
    private val coda = ArrayDeque<JSONObject>()
    /**
     * Keyed by rid, these are the files that were still in ATTESA when the request was queued.
     */
    private val codaFile = HashMap<String, List<Allegato>>()
    internal var inLinea = false

    fun invia(testo: String) = viewModelScope.launch invia@{
        val pronti = allegati.filter { it.stato == StatoAllegato.PRONTO }
        val idMac = pronti.mapNotNull { it.idMac }
        val inAttesa = allegati.filter { it.stato == StatoAllegato.ATTESA }
        // Nothing is sent when there is no text, no ready file id and no waiting file.
        if (testo.isBlank() && idMac.isEmpty() && inAttesa.isEmpty()) return@invia
        if (allegati.any { it.stato == StatoAllegato.INVIO }) {
            sotto = "Aspetta che i file finiscano di arrivare al server…"
            return@invia
        }

        lettore.zittisci()
        // The random rid ties together the queue entry, its codaFile entry and ridAttivo.
        val r = UUID.randomUUID().toString()
        val m = JSONObject()
            .put("testo", testo).put("esperto", esperto)
            .put("voce", _voce).put("rid", r).put("allegati", JSONArray(idMac))
        citazione?.let { m.put("citazione", it) }
        citazioneFile?.let { m.put("citazione_file", it) }
        modifica?.let {
            m.put("sostituisce", it.testo)
            val i = indiceModifica()
            // Drops the edited message and every message after it: with 5 messages and i = 3, two
            // are removed.
            if (i >= 0) repeat(messaggi.size - i) { messaggi.removeAt(messaggi.size - 1) }
            selezionati.retainAll(messaggi.map { it.id }.toSet())
            modifica = null
            allegatiModifica = emptyList()
        }
        citazione = null; citazioneFile = null; allegati.clear()

        // Any earlier queued request would otherwise be overtaken, so the direct path needs an
        // empty queue.
        if (inLinea && coda.isEmpty() && !attesa && inAttesa.isEmpty()) {
            manda(m)
            return@invia
        }
        codaFile[r] = inAttesa
        mettiInCoda(m, testo, inAttesa.map { it.nome })
        svuotaCoda()  // prova subito a mandare ciò che è in coda
    }

    // false se manca la rete: la richiesta resta in coda
    private suspend fun manda(m: JSONObject): Boolean {
        attesa = true
        ridAttivo = m.optString("rid"); frasi = 0
        try {
            dopoRisposta(api.chiama("/api/scrivi", "POST", m) as? JSONObject)
            return true
        } catch (e: ErroreApi.Rete) {
            mettiInCoda(m, m.optString("testo"), emptyList())
            return false
        } catch (e: Exception) {
            messaggi.add(Messaggio(Chi.AVVISO, e.message ?: "Errore"))
            return true
        } finally {
            attesa = false
        }
    }

    private fun mettiInCoda(m: JSONObject, testo: String, nomi: List<String>) {
        // Deduplicates by rid, so a request requeued by manda is not queued twice.
        if (coda.none { it.optString("rid") == m.optString("rid") }) coda.addLast(m)
        // il fumetto di questa richiesta è già a schermo
        if (messaggi.any { it.nota != null && testo.isNotEmpty() && it.testo.startsWith(testo) }) return
        // For testo "ciao" and a file a.pdf this gives "ciao\n📎 a.pdf".
        val s = (listOf(testo) + nomi.map { "📎 $it" }).filter { it.isNotEmpty() }.joinToString("\n")
        messaggi.add(Messaggio(Chi.TU, s, nota = "⏳ Senza linea: lo mando appena torna"))
    }

}
