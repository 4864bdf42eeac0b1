/*
 * Holds the Compose screens' state as snapshot state, so composables reading these properties
 * recompose when they change. The voice and dictation settings persist in SharedPreferences, while
 * private mirror fields carry the copy the UI observes. On construction it registers a
 * default-network callback: a lost network clears inLinea, and an available one launches
 * connessioneDisponibile in viewModelScope. avvia runs avviaOra at most once per instance.
 */
package it.solneren.jarvis

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Modello delle schermate Compose. */
class Modello(app: Application) : AndroidViewModel(app) {

    val api = Api(app)
    /**
     * Property initializers run in declaration order, so api must stay above this line to be
     * non-null when Lettore receives it.
     */
    val lettore = Lettore(app, api, viewModelScope)

    /**
     * Starts null so the UI can tell a not-yet-known connection apart from true and false.
     */
    var collegato by mutableStateOf<Boolean?>(null)
    var bloccato by mutableStateOf(false)

    val messaggi = mutableStateListOf<Messaggio>()
    var stato by mutableStateOf("Collegamento…")
    var statoOk by mutableStateOf(false)
    var lavora by mutableStateOf(false)
    var sotto by mutableStateOf("")
    var titoloChat by mutableStateOf("Nuova chat")
    var pieno by mutableIntStateOf(0)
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
    val selezionati = mutableStateListOf<String>()
    var modifica by mutableStateOf<Messaggio?>(null)
    var selezionaTesto by mutableStateOf<String?>(null)
    var testoDaScrivere by mutableStateOf<String?>(null)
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

    private var attesa = false; private var avviato = false
    private var orologio: Job? = null; private var lavoroDa = 0L; private var frasi = 0
    // Coda offline dei messaggi
    private val coda = ArrayDeque<JSONObject>()
    private val codaFile = HashMap<String, List<Allegato>>()
    private var ridAttivo = ""; var inLinea = true; private var inPrimoPiano = false
    private var eventi: Job? = null

    init {
        // Seeds the mirrors from stored values; otherwise they would show true even after the user
        // turned a setting off.
        _voce = voce; _dett = dettaturaAttiva
        val cm = app.getSystemService(ConnectivityManager::class.java)
        cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks arrive off the main thread; launching in viewModelScope runs
                // connessioneDisponibile on the main dispatcher instead.
                viewModelScope.launch { connessioneDisponibile() }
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

}
