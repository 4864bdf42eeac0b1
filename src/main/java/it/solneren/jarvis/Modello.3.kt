/*
 * Keeps app-wide state for the Compose UI in a view model: connection status, a secondary message,
 * a blocked flag and the admin flag. The UI reads these as observable state. At startup the model
 * asks the server for its status, retrying up to five times, and then starts loading the data.
 * Pairing and code requests first normalize and store the server address. A successful pairing
 * runs the startup check again.
 */
package it.solneren.jarvis

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Mantiene gli stati dell'app (collegamento, chat...) e li espone alla UI.
 */
class Modello(application: Application) : AndroidViewModel(application) {

    /**
     * The client gets this model as well as the application.
     */
    val api = Api(application, this)

    // Collegamento e apertura
    var collegato   by mutableStateOf<Boolean?>(null)   // null = ancora sto controllando
    /**
     * Holds a secondary message for the UI; it is set to an empty string once the server answers.
     */
    var sotto       by mutableStateOf("")
    var bloccato    by mutableStateOf(false)

    // Sono io il proprietario? (lo dice il server)
    var amministratore by mutableStateOf(false)

    private fun avviaOra(): Job = viewModelScope.launch {
        // Controllo se il server mi conosce. Riprovo fino a 5 volte:
        // dal secondo tentativo mostro “Mi collego…”.
        api.pulisci()
        // Without a client-side connection, the server is never contacted.
        if (!api.collegato) { collegato = false; return@launch }
        var tentativi = 0
        // There are at most five attempts, 1200 ms apart, so about six seconds of waiting before
        // giving up.
        while (tentativi < 5) {
            try {
                val s = api.chiama("/api/stato") as? JSONObject ?: JSONObject()
                val collegatoServer = s.optBoolean("collegato")
                amministratore = s.optBoolean("amministratore")
                if (!collegatoServer) { collegato = false; return@launch }
                collegato = true
                sotto = ""
                // A missing "acceso" key counts as on, which gives "attesa".
                impostaStato(if (s.optBoolean("acceso", true)) "attesa" else "spento")
                caricaChat(); caricaOggi(); ascoltaEventi(); prendiCondivisi(); controllaAggiornamento()
                return@launch
            } catch (e: ErroreApi.Bloccato) { bloccato = true; collegato = true; return@launch }
            catch (_: Exception) {
                // The first failure leaves the message empty. From the second failure on, "Mi
                // collego al server…" is shown.
                sotto = if (tentativi == 0) "" else "Mi collego al server…"
                delay(1200); tentativi++
            }
        }
        // After five failures, collegato is still true so the UI leaves the checking state, while
        // stato reports the server as unreachable.
        collegato = true
        stato = "Server non raggiungibile"
        statoOk = false
        sotto = "Server non raggiungibile: controlla la connessione."
    }

    /** Accoppia col codice e salva l'indirizzo del server.
     *  Restituisce null se è andata bene, altrimenti il messaggio d'errore da mostrare. */
    suspend fun collega(codice: String, indirizzo: String): String? {
        // An address that cannot be normalized returns the hint without calling the server.
        val pulito = api.normalizza(indirizzo)
            ?: return "Scrivi l'indirizzo di JARVIS (es. jarvis.tuodominio.it)."
        api.setIndirizzo(pulito)
        try {
            val body = JSONObject().put("codice", codice.trim()).put("nome", "Android (app)")
            api.chiama("/api/collega", "POST", body)
        } catch (e: Exception) { return e.message }
        // Resetting to null shows the checking state again. avviaOra only launches a coroutine, so
        // null here means pairing succeeded, not that startup has finished.
        return try { collegato = null; avviaOra(); null } catch (e: Exception) { e.message }
    }

    /** Chiede a JARVIS un codice di collegamento. */
    suspend fun richiediCodice(nome: String, indirizzo: String): String {
        val pulito = api.normalizza(indirizzo)
            ?: return "⚠️ Scrivi prima l'indirizzo di JARVIS."
        api.setIndirizzo(pulito)
        return try {
            val body = JSONObject().put("nome", nome.trim()).put("dispositivo", "un telefono Android")
            // Only a null or non-object response falls back to "Richiesta mandata.".
            val r = api.chiama("/api/richiedi_codice", "POST", body) as? JSONObject
            "✅ " + (r?.optString("messaggio") ?: "Richiesta mandata.")
        } catch (e: Exception) { "⚠️ ${e.message}" }
    }

}
