/*
 * Keeps the chat screen's state: a live list of messages that the UI observes, fed by an event
 * stream from Api. ascoltaEventi runs a coroutine that reads events on the IO dispatcher and hands
 * each JSON object to evento. evento adds, extends or closes messages depending on the "tipo"
 * field. Audio is queued on Lettore only for the reply in progress. scollega undoes everything: it
 * sends the logout call, forgets the session, stops the stream and empties the list.
 */
package it.solneren.jarvis

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Modello(application: Application) : AndroidViewModel(application) {

    val api = Api(application)
    private val lettore = Lettore(application)
    /**
     * The one stream coroutine, kept so that a new call to ascoltaEventi or a logout can cancel it
     * first.
     */
    private var eventi: Job? = null

    val messaggi: SnapshotStateList<Messaggio> = mutableStateListOf()

    /**
     * Request id of the reply whose audio may be played; audio events with any other rid are
     * ignored.
     */
    private var ridAttivo: String? = null
    private var frasi = 0
    private var inPrimoPiano = false

    /** Esci dall'account su questo telefono. */
    fun scollega() = viewModelScope.launch {
        // runCatching lets a failed logout request still clear the local state below.
        runCatching { api.chiama("/api/esci", "POST") }
        api.dimentica()
        eventi?.cancel()
        annullaModifica()
        messaggi.clear()
        collegato = false
    }

    /* ──────────── Azioni ──────────── */

    /**
     * Segue la chat dal vivo e, se il filo cade, si riconnette da solo.
     */
    fun ascoltaEventi() {
        // Cancelling first ensures that only one stream reads events at a time.
        eventi?.cancel()
        eventi = viewModelScope.launch {
            while (isActive) {
                try {
                    // api.eventi calls evento for each event until the stream ends or throws;
                    // either way the loop goes on below.
                    withContext(Dispatchers.IO) { api.eventi { evento(it) } }
                } catch (e: Exception) {
                    // il filo è caduto: si riprova sotto
                }
                // Retrying stops when the coroutine is cancelled or when collegato is no longer
                // true, as after scollega sets it to false.
                if (!isActive || collegato != true) break
                setStato("Mi ricollego…")
                setStatoOk(false)
                // Waits 2 s between attempts and calls caricaOggi before opening the stream again.
                delay(2000)
                caricaOggi()
            }
        }
    }

    internal fun evento(e: JSONObject) {
        when (e.optString("tipo")) {

            "stato" -> impostaStato(e.optString("stato"))

            "testo" -> {
                // Streamed pieces are added to the latest JARVIS message still marked scrive, e.g.
                // "Ciao" then " a te" gives "Ciao a te"; if there is none, a new one is started.
                val s = messaggi.indexOfLast { it.chi == Chi.JARVIS && it.scrive }
                if (s >= 0)
                    messaggi[s] = messaggi[s].copy(
                        testo = messaggi[s].testo + e.optString("pezzo"))
                else
                    messaggi += Messaggio(Chi.JARVIS, e.optString("pezzo"), scrive = true)
            }

            "risposta_finita" -> {
                val s = messaggi.indexOfLast { it.chi == Chi.JARVIS && it.scrive }
                if (s >= 0) {
                    val m = messaggi[s]
                    // An empty placeholder is removed so that no blank bubble stays behind.
                    if (m.testo.isEmpty()) messaggi.removeAt(s)
                    else messaggi[s] = m.copy(scrive = false)
                }
            }

            "audio" -> {
                // Si legge solo la risposta in corso, con la voce attiva e l'app in primo piano.
                if (e.optString("rid") == ridAttivo && _voce && inPrimoPiano) {
                    frasi++
                    lettore.accoda(e.optString("url"))
                }
            }

            "file" -> {
                fileDa(e)?.let { messaggi += Messaggio(Chi.FILE, it.nome, file = it) }
            }

            "utente" -> {
                // If a TU message still carries a nota, this event only clears that nota instead
                // of adding the same text a second time.
                val in_attesa = messaggi.indexOfLast {
                    it.chi == Chi.TU && it.nota != null
                }

                if (in_attesa >= 0)
                    messaggi[in_attesa] = messaggi[in_attesa].copy(nota = null)
                else {
                    val allegati = e.optJSONArray("file_allegati")
                        ?.let { a -> List(a.length()) { a.getString(it) } }
                        ?: emptyList()
                    // Toglie il simbolo d'origine in testa e, se ci sono allegati, la riga che li elenca.
                    var testo = e.optString("testo").replace(Regex("^[\ud83d\udcf1\ud83c\udf10]\\s*"), "")
                    if (allegati.isNotEmpty())
                        testo = testo.replace(Regex("\n\ud83d\udcce .*\$"), "")
                    messaggi += Messaggio(
                        Chi.TU,
                        testo,
                        citazione = e.testo("citazione"),
                        allegati = allegati,
                    )
                }

                // Casella in cui Jarvis scriverà la risposta, un pezzo alla volta.
                messaggi += Messaggio(Chi.JARVIS, "", scrive = true,
                    esperto = e.optBoolean("esperto"))
            }

            "avviso" -> {
                val testo = e.optString("testo")
                // Warnings that begin with "Calibro" or "Carico" are not shown.
                if (!testo.startsWith("Calibro") && !testo.startsWith("Carico"))
                    setSotto(testo)
            }

            "chat" -> {
                // Keeps the current title when the event has no "titolo".
                titoloChat = e.optString("titolo", titoloChat)
                if (e.optBoolean("nuova") || e.optBoolean("aperta"))
                    viewModelScope.launch { caricaOggi() }
                if (e.optBoolean("compattata"))
                    setSotto("Ho riassunto la chat per restare veloce.")
                viewModelScope.launch { caricaChat() }
            }

            "condiviso" -> viewModelScope.launch { prendiCondivisi() }
        }
    }


}
