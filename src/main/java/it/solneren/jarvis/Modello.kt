/*
 * Holds the Compose screens' state as snapshot state, so composables reading these properties
 * recompose when they change. The voice and dictation settings persist in SharedPreferences, while
 * private mirror fields carry the copy the UI observes. On construction it registers a
 * default-network callback: a lost network clears inLinea, and an available one launches
 * onAvailableSvuotaCoda in viewModelScope. avvia runs avviaOra at most once per instance.
 */
package it.solneren.jarvis

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Valore testuale della chiave, null se assente, nullo o vuoto.
fun JSONObject.testo(chiave: String): String? =
    if (isNull(chiave)) null else optString(chiave).takeIf { it.isNotEmpty() }

/** Modello delle schermate Compose. */
class Modello(app: Application) : AndroidViewModel(app) {

    val api = Api(app)
    /**
     * Property initializers run in declaration order, so api must stay above this line to be
     * non-null when Lettore receives it.
     */
    val lettore = Lettore(app, api, viewModelScope)
    override fun onCleared() = lettore.chiudi()

    // Collegamento e apertura
    /**
     * Starts null so the UI can tell a not-yet-known connection apart from true and false.
     */
    var collegato by mutableStateOf<Boolean?>(null)
    var bloccato by mutableStateOf(false)

    val messaggi = mutableStateListOf<Messaggio>()
    var stato by mutableStateOf("Collegamento…")
    var statoOk by mutableStateOf(false)
    var lavora by mutableStateOf(false)
    /**
     * Holds a secondary message for the UI; it is set to an empty string once the server answers.
     */
    var sotto by mutableStateOf("")
    var titoloChat by mutableStateOf("Nuova chat")
    var pieno by mutableIntStateOf(0)
    // Sono io il proprietario? (lo dice il server)
    var amministratore by mutableStateOf(false)

    val allegati = mutableStateListOf<Allegato>()
    var esperto by mutableStateOf(false)

    val chat = mutableStateListOf<ChatInfo>()
    var chatAttiva by mutableStateOf("")

    var citazione by mutableStateOf<String?>(null)
    var citazioneFile by mutableStateOf<String?>(null)
    var testoCondiviso by mutableStateOf<String?>(null)
    var aggiornamento by mutableStateOf<JSONObject?>(null)
    var progressoAggiornamento by mutableStateOf<Float?>(null)

    var selezione by mutableStateOf(false)
    /**
     * Holds message ids; caricaOggi drops any id whose message is no longer in messaggi.
     * inizioSelezione never adds an id twice, while scegli toggles an id in or out.
     */
    val selezionati = mutableStateListOf<String>()
    var modifica by mutableStateOf<Messaggio?>(null)
    var selezionaTesto by mutableStateOf<String?>(null)
    var testoDaScrivere by mutableStateOf<String?>(null)
    /** Id degli allegati aggiunti all'editor dall'ultima modifica iniziata. */
    private var allegatiModifica: List<String> = emptyList()

    private val prefs = app.getSharedPreferences("jarvis", Application.MODE_PRIVATE)
    /**
     * The getter rereads prefs each time, defaulting to true when the key is absent; the setter
     * also updates _voce because prefs reads are not observable by Compose.
     */
    var voce: Boolean get() = prefs.getBoolean("voce", true)
        set(v) { prefs.edit().putBoolean("voce", v).apply(); _voce = v }
    var dettaturaAttiva: Boolean get() = prefs.getBoolean("dettatura", true)
        set(v) { prefs.edit().putBoolean("dettatura", v).apply(); _dett = v }
    // mirror osservabili su cui si aggiorna l'UI (le preferenze persistono fuori da Compose)
    private var _voce by mutableStateOf(true)
    private var _dett by mutableStateOf(true)
    val voceStato get() = _voce
    val dettaturaStato get() = _dett

    private var avviato = false
    /**
     * True while manda is running, so invia queues instead of sending a second request at the same
     * time.
     */
    private var attesa = false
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
    // frasi già lette dal telefono per la risposta in corso
    private var frasi = 0
    // Coda offline dei messaggi
    // richieste non ancora mandate, e i file ancora in attesa per ciascun rid
    private val coda = ArrayDeque<JSONObject>()
    /**
     * Keyed by rid, these are the files that were still in ATTESA when the request was queued.
     * Entries stay here until their message is sent, so a retry after a network drop uploads the
     * files again.
     */
    private val codaFile = HashMap<String, List<Allegato>>()
    /**
     * Request id of the reply whose audio may be played; audio events with any other rid are
     * ignored.
     */
    private var ridAttivo = ""
    var inLinea = true
    /** L'app è in primo piano. */
    private var inPrimoPiano = false
    /**
     * The one stream coroutine, kept so that a new call to ascoltaEventi or a logout can cancel it
     * first.
     */
    private var eventi: Job? = null

    init {
        // Seeds the mirrors from stored values; otherwise they would show true even after the user
        // turned a setting off.
        _voce = voce; _dett = dettaturaAttiva
        val cm = app.getSystemService(ConnectivityManager::class.java)
        cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks arrive off the main thread; launching in viewModelScope runs
                // onAvailableSvuotaCoda on the main dispatcher instead.
                viewModelScope.launch { onAvailableSvuotaCoda() }
            }
            override fun onLost(network: Network) { inLinea = false }
        })
        inPrimoPiano = true
    }

    fun avvia() {
        // Later calls return here, so avviaOra never runs twice.
        if (avviato) return
        avviato = true
        avviaOra()
    }

    /*
     * Keeps app-wide state for the Compose UI in a view model: connection status, a secondary message,
     * a blocked flag and the admin flag. The UI reads these as observable state. At startup the model
     * asks the server for its status, retrying up to five times, and then starts loading the data.
     * Pairing and code requests first normalize and store the server address. A successful pairing
     * runs the startup check again.
     */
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
        api.indirizzo = pulito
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
        api.indirizzo = pulito
        return try {
            val body = JSONObject().put("nome", nome.trim()).put("dispositivo", "un telefono Android")
            // Only a null or non-object response falls back to "Richiesta mandata.".
            val r = api.chiama("/api/richiedi_codice", "POST", body) as? JSONObject
            "✅ " + (r?.optString("messaggio") ?: "Richiesta mandata.")
        } catch (e: Exception) { "⚠️ ${e.message}" }
    }


    /*
     * Keeps the chat screen's state: a live list of messages that the UI observes, fed by an event
     * stream from Api. ascoltaEventi runs a coroutine that reads events on the IO dispatcher and hands
     * each JSON object to evento. evento adds, extends or closes messages depending on the "tipo"
     * field. Audio is queued on Lettore only for the reply in progress. scollega undoes everything: it
     * sends the logout call, forgets the session, stops the stream and empties the list.
     */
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
                    // flussoEventi calls evento for each event until the stream ends or throws;
                    // either way the loop goes on below.
                    withContext(Dispatchers.IO) { flussoEventi(this@Modello) }
                } catch (e: Exception) {
                    // il filo è caduto: si riprova sotto
                }
                // Retrying stops when the coroutine is cancelled or when collegato is no longer
                // true, as after scollega sets it to false.
                if (!isActive || collegato != true) break
                stato = "Mi ricollego…"
                statoOk = false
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
                val inAttesa = messaggi.indexOfLast {
                    it.chi == Chi.TU && it.nota != null
                }

                if (inAttesa >= 0)
                    messaggi[inAttesa] = messaggi[inAttesa].copy(nota = null)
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
                        fileAllegati = allegati,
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
                    sotto = testo
            }

            "chat" -> {
                // Keeps the current title when the event has no "titolo".
                titoloChat = e.optString("titolo", titoloChat)
                if (e.optBoolean("nuova") || e.optBoolean("aperta"))
                    viewModelScope.launch { caricaOggi() }
                if (e.optBoolean("compattata"))
                    sotto = "Ho riassunto la chat per restare veloce."
                viewModelScope.launch { caricaChat() }
            }

            "condiviso" -> viewModelScope.launch { prendiCondivisi() }
        }
    }


    /*
     * Holds the state of a chat screen backed by a server, keeping messages, selected message ids and
     * chats in Compose state lists so that edits show up in the UI. impostaStato turns a server status
     * into display text, and it starts or stops a once-per-second elapsed-time timer while the server
     * is busy. caricaOggi and caricaChat fetch JSON through api.chiama and rebuild their lists. On any
     * exception or unexpected response type they return without changing anything.
     */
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
                    nuovi.add(Messaggio(Chi.TU, e.optString("domanda"), citazione = e.testo("citazione")))
                    nuovi.add(Messaggio(Chi.JARVIS, e.optString("testo"), esperto = e.optBoolean("esperto"), scrive = true))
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
                    nuovi.add(Messaggio(Chi.TU, bolla, citazione = e.testo("citazione"), fileAllegati = allegati))
                }
                "file" -> fileDa(e)?.let { nuovi.add(Messaggio(Chi.FILE, it.nome, file = it)) }
                else -> nuovi.add(
                    Messaggio(Chi.JARVIS, e.optString("testo"), esperto = e.optBoolean("esperto"),
                        citazione = e.testo("citazione")),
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


    /*
     * Keeps the chat screen's state in a ViewModel: an observable message list and the ids of selected
     * messages, plus server calls that start, open, search and delete chats. Chat actions run in
     * viewModelScope, wrap the server call in runCatching so a failure is ignored, then call
     * caricaChat and caricaOggi. Selection methods change selezionati, and scelti, testoScelto and
     * quantiFileScelti derive their results from messaggi filtered by those ids.
     */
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


    /*
     * ViewModel that keeps the chat messages and editor attachments in Compose snapshot lists and
     * manages editing of an earlier message. Starting an edit stops any reply in progress, loads the
     * message's text, quote and attachments into the editor, and records which attachments it added.
     * Cancelling removes exactly those attachments again. fileScelti turns the selected messages into
     * local files.
     */
    /**
     * I file dei messaggi scelti: per i messaggi di tipo file quello scaricato,
     * per gli altri i loro allegati locali. I file che non si ottengono si saltano.
     */
    suspend fun fileScelti(): List<File> {
        val da = scelti()
        val out = mutableListOf<File>()
        for (m in da) {
            if (m.chi == Chi.FILE) {
                out += listOfNotNull(m.file?.let {
                    // A download failure becomes null and the file is skipped.
                    runCatching { api.scarica("/api/file/${it.id}", it.nome, "jarvis-${it.id}") }.getOrNull()
                })
            } else for (id in m.fileAllegati) {
                val f = runCatching { api.mioFile(id) }.getOrNull()
                if (f != null) out += f
            }
        }
        return out
    }

    fun iniziaModifica(m: Messaggio) {
        // Also interrupts when a JARVIS message is still being written, not only while busy.
        if (lavora || attesa) { interrompi(); impostaStato("attesa") }
        else if (messaggi.any { it.chi == Chi.JARVIS && it.scrive })
            { interrompi(); impostaStato("attesa") }
        lettore.zittisci(); fineSelezione()
        // Drops the previous edit's attachments first, so switching edits does not pile them up.
        allegati.removeAll { it.id in allegatiModifica }
        modifica = m
        citazione = m.citazione; citazioneFile = null
        val nuovi = m.fileAllegati.mapNotNull { r ->
            val s = Regex("^([0-9a-f]{12})-(.+)$").find(r) ?: return@mapNotNull null
            Allegato(nome = s.groupValues[2], stato = StatoAllegato.PRONTO,
                idMac = s.groupValues[1], file = api.giaScaricato(r, s.groupValues[2]))
        }.filter { a -> allegati.none { it.idMac == a.idMac } }
        // Only the newly added ids are recorded, so cancelling keeps attachments the user already
        // had.
        allegati.addAll(nuovi); allegatiModifica = nuovi.map { it.id }
        testoDaScrivere = m.testo
    }

    fun annullaModifica() {
        if (modifica == null) return
        allegati.removeAll { it.id in allegatiModifica }
        allegatiModifica = emptyList(); citazione = null; citazioneFile = null
        modifica = null; testoDaScrivere = ""
    }


    /**
     * Returns -1 when no edit is active.
     */
    fun indiceModifica(): Int {
        val mod = modifica ?: return -1
        val i = messaggi.indexOfFirst { it.id == mod.id }
        // Se l'id non c'è più, l'ultima tua richiesta con lo stesso testo.
        return if (i >= 0) i else messaggi.indexOfLast { it.chi == Chi.TU && it.testo == mod.testo }
    }


    /*
     * Sends the user's question and its attachments to the server and keeps the chat bubbles in step.
     * A send goes straight to "/api/scrivi" only when the line is up, nothing is queued, no send is in
     * flight and no file is still waiting. Any other send is held in a queue with its waiting files.
     * The fields attesa, coda, codaFile and inLinea are shared between invia and manda and decide
     * which path a send takes.
     */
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


    /*
     * Holds the chat state for the screen and sends queued messages with their attachments once the
     * app is online. Queued JSON messages are linked to their files through the "rid" field, so
     * `svuotaCoda` uploads the files first and then adds the returned ids to the message. Spoken
     * replies go to the server first, and the phone reads them aloud only as a fallback.
     */
    /**
     * Drains the queue in order. A network error puts the current message back at the head and
     * stops. Other upload errors add a warning to the chat and skip only that file.
     */
    suspend fun svuotaCoda() {
        while (inLinea && !attesa && coda.isNotEmpty()) {
            val m = coda.removeFirst()
            val rid = m.optString("rid")
            val ids = m.optJSONArray("allegati") ?: JSONArray()
            var fallito = false
            for (f in codaFile[rid].orEmpty()) {
                val b = f.dati ?: continue
                try {
                    val r = api.chiama("/api/allega?nome=" + URLEncoder.encode(f.nome, "UTF-8") + "&da=app-android", "POST", corpo = b, tipo = f.tipo)
                    val id = (r as? JSONObject)?.optString("id").orEmpty()
                    if (id.isNotEmpty()) ids.put(id)
                } catch (e: ErroreApi.Rete) { fallito = true; break } catch (e: Exception) {
                    messaggi.add(Messaggio(Chi.AVVISO, "⛔ " + e.message))
                }
            }
            // senza rete il messaggio torna in testa alla coda
            if (fallito) { coda.addFirst(m); return }
            codaFile.remove(rid)
            m.put("allegati", ids)
            // Only the first message with a note is marked. If `manda` fails, the loop stops and
            // the note is left as it is.
            messaggi.indexOfFirst { it.nota != null }.let { if (it >= 0) messaggi[it] = messaggi[it].copy(nota = "⬆️ Invio…") }
            val ok = manda(m)
            if (!ok) return
            messaggi.indexOfFirst { it.nota != null }.let { if (it >= 0) messaggi[it] = messaggi[it].copy(nota = null) }
        }
    }


    private fun dopoRisposta(esito: JSONObject?) {
        val testo = esito?.optString("risposta").orEmpty()
        if (!_voce) return
        if (testo.isEmpty()) return
        // The phone reads the reply only if the Mac did not voice it and no sentences of this
        // reply have been read yet.
        if (esito?.optBoolean("voce_dal_mac") != true && frasi == 0)
            lettore.leggiConIlTelefono(testo)
    }

    fun interrompi() = viewModelScope.launch {
        // Failures are ignored.
        runCatching { api.chiama("/api/interrompi", "POST") }
    }

    fun ascolta(testo: String) = viewModelScope.launch {
        // A new rid and a zero count let the sentences of the new reply be tracked separately from
        // the previous one.
        lettore.zittisci(); ridAttivo = UUID.randomUUID().toString(); frasi = 0
        val ok = runCatching {
            val esito = api.chiama("/api/leggi", "POST", JSONObject().put("testo", testo.take(3000)).put("rid", ridAttivo)) as? JSONObject
            esito?.optBoolean("ok")
        }.getOrDefault(null)
        // Any exception or a missing or false "ok" leads here. For example, an unreachable server
        // gives null.
        if (ok != true) lettore.leggiConIlTelefono(testo) // niente Jarvis Mac: localmente
    }


    /*
     * Keeps the assistant screen's state: pending attachments, a voice send, pulls of files shared
     * from other apps, update checks and reports. The skipped version lives in the same "jarvis"
     * preferences as the rest (versione_saltata). Each voice send uses up the ready
     * attachments and any pending quote, so attaching or quoting must happen before the recording is
     * sent.
     */
    fun mandaVocale(dati: ByteArray) = viewModelScope.launch {
        attesa = true
        sotto = "Capisco…"
        // A fresh rid is made for every request and kept in ridAttivo, and frasi restarts at 0.
        val rid = UUID.randomUUID().toString()
        ridAttivo = rid
        frasi = 0
        // Example: esperto true and _voce false give "?esperto=1&voce=0&rid=" followed by the
        // uuid.
        var qs = "?esperto=${if (esperto) 1 else 0}&voce=${if (_voce) 1 else 0}&rid=$rid"
        // Only PRONTO attachments with an idMac are sent. The whole list is cleared, including
        // unfinished ones, and only when at least one was sent.
        val da = allegati.filter { it.stato == StatoAllegato.PRONTO }.mapNotNull { it.idMac }
        if (da.isNotEmpty()) {
            qs += "&all=" + da.joinToString(",")
            allegati.clear()
        }
        // The quote is free text, so it is URL-encoded; citazioneFile is appended as it is. Both
        // are sent only once.
        citazione?.let {
            qs += "&cit=" + URLEncoder.encode(it, "UTF-8")
            citazione = null
        }
        citazioneFile?.let {
            qs += "&citf=$it"
            citazioneFile = null
        }
        try {
            val esito = api.chiama("/api/voce$qs", "POST", corpo = dati, tipo = "audio/mp4") as? JSONObject
            sotto = ""
            // A non-empty "capito" goes to dopoRisposta. Otherwise a non-empty "risposta" becomes
            // an AVVISO message.
            if (esito != null && esito.optString("capito").isNotEmpty()) { dopoRisposta(esito); return@launch }
            // Niente di capito: la risposta del server, se c'è, resta come avviso.
            esito?.optString("risposta")?.takeIf { it.isNotEmpty() }
                ?.let { messaggi.add(Messaggio(Chi.AVVISO, it)) }
        } catch (e: Exception) {
            // Any failure ends up as the subtitle; finally clears attesa on every path.
            sotto = e.message ?: ""
        } finally {
            attesa = false
        }
    }

    fun allega(dati: ByteArray, nome: String, tipo: String, da: String = "app-android") =
        viewModelScope.launch { allegaInvio(nome, dati, tipo, da) }

    fun togli(a: Allegato) {
        allegati.removeAll { it.id == a.id }
        // Attachments without a file or folder just leave the list; "bozza-" folders are removed
        // off the main thread.
        val cartella = a.file?.parentFile ?: return
        if (cartella.name.startsWith("bozza-")) {
            viewModelScope.launch(Dispatchers.IO) { rimuoviCartella(cartella) }
        }
    }

    // File arrivati da Condividi: entrano come allegati già pronti sul server.
    suspend fun prendiCondivisi() {
        // Errors or a non-object reply end the call without any notice.
        val risposta = runCatching { api.chiama("/api/condivisi") as? JSONObject }.getOrNull() ?: return
        val arrivati = risposta.optJSONArray("file") ?: return
        for (i in 0 until arrivati.length()) {
            val f = arrivati.getJSONObject(i)
            val id = f.optString("id")
            // Skipping known server ids keeps repeated pulls from adding duplicates.
            if (allegati.any { it.idMac == id }) continue
            allegati.add(Allegato(f.optString("nome"), StatoAllegato.PRONTO, id))
        }
        // n counts every file received, including skipped duplicates.
        val n = arrivati.length()
        if (n > 0) sotto = "File arrivato da Condividi: scrivi cosa vuoi sapere e invia."
    }

    // Propone l'aggiornamento solo se più nuovo della versione installata e non saltato.
    suspend fun controllaAggiornamento() {
        val info = runCatching { api.chiama("/api/app_android") as? JSONObject }.getOrNull() ?: return
        val attuale = getApplication<Application>().packageManager
            .getPackageInfo(getApplication<Application>().packageName, 0).longVersionCode
        val saltato = prefs.getLong("versione_saltata", 0L)
        // Example: installed 12, offered 13, skipped 0 gives the offer; skipped 13 gives null. A
        // missing versionCode reads 0, which never counts as newer.
        val nuovo = info.optLong("versionCode")
        aggiornamento = if (nuovo > attuale && nuovo != saltato) info else null
    }

    fun segnala(testo: String, motivo: String) = viewModelScope.launch {
        sotto = try {
            api.chiama("/api/segnala", "POST", JSONObject().put("testo", testo).put("motivo", motivo))
            "Grazie: segnalazione inviata all'amministratore."
        } catch (e: Exception) {
            "Segnalazione non inviata: ${e.message}"
        }
    }

    fun saltaAggiornamento() {
        // Stores the skipped versionCode so only a later version is offered again.
        aggiornamento?.let { prefs.edit().putLong("versione_saltata", it.optLong("versionCode")).apply() }
        aggiornamento = null
    }


    /*
     * Downloads an app update and hands it to the Android package installer, and reacts to the app
     * entering or leaving the foreground. Download progress goes to progressoAggiornamento and a
     * failure message to sotto, while the foreground flag gates the refresh work.
     */


    // Scarica e installa l'ultima versione dell'app, mostrando l'avanzamento e poi
    // lanciando il pacchetto nell'installer di Android.
    fun aggiorna(context: Context): Job = viewModelScope.launch {
        progressoAggiornamento = 0f
        // runCatching turns any download error into a null file, so the failure branch below
        // handles it.
        val file = runCatching {
            // Elimina l'apk rimasto in cache da un aggiornamento precedente.
            File(context.cacheDir, "aggiornamento.apk").delete()
            api.scarica("/app/jarvis.apk", "JARVIS.apk", "aggiornamento-${aggiornamento?.optLong("versionCode")}") {
                progressoAggiornamento = it
            }
        }.getOrNull()
        // Progress is reset before the result is checked, so it is cleared on both success and
        // failure.
        progressoAggiornamento = null
        if (file == null) { sotto = "Non sono riuscito a scaricare l'aggiornamento: riprova."; return@launch }
        val uri = FileProvider.getUriForFile(context, context.packageName + ".file", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    fun tornaDavanti() {
        inPrimoPiano = true
        // The flag is set first, so it stays true even when collegato is false or null.
        if (collegato != true) return
        ascoltaEventi()
        // These calls run one after another in a single coroutine.
        viewModelScope.launch { caricaOggi(); prendiCondivisi(); svuotaCoda(); controllaAggiornamento() }
    }

    fun vaInSottofondo() {
        inPrimoPiano = false
        lettore.zittisci()
    }

}
