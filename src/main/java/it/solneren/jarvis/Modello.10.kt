/*
 * Keeps the assistant screen's state: pending attachments, a voice send, pulls of files shared
 * from other apps, update checks and reports. Settings live in the "cfg" preferences (host, token,
 * host_ok, versione_saltata) and feed one Api client. Each voice send uses up the ready
 * attachments and any pending quote, so attaching or quoting must happen before the recording is
 * sent.
 */
package it.solneren.jarvis

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class Modello(application: Application) : AndroidViewModel(application) {
    val allegati = mutableStateListOf<Allegato>()
    private val prefs = application.getSharedPreferences("cfg", Context.MODE_PRIVATE)
    private var attesa = false
    private var frasi = 0
    private var ridAttivo = ""
    /**
     * The client is built once from the host and token stored when the model is created.
     */
    val api = object : Api(
        urlBase = prefs.getString("host", "") ?: "",
        token = prefs.getString("token", "") ?: "",
        cacheDir = File(application.cacheDir, "cache"),
        scontacaPeerPubblico = { prefs.getBoolean("host_ok", false) },
    ) {
        // The renewed token is saved so the next start reads it, and then approvaSessione runs.
        override fun alRinnovo(nuovo: String) {
            prefs.edit().putString("token", nuovo).apply()
            approvaSessione()
        }
    }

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
            val esito = api.chiama("/api/voce$qs", "POST", dati = dati, tipo = "audio/mp4") as? JSONObject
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
        viewModelScope.launch { caricaAllegato(nome, dati, tipo, da) }

    fun togli(a: Allegato) {
        allegati.removeAll { it.id == a.id }
        // Attachments without a file or folder just leave the list; "bozza-" folders are removed
        // off the main thread.
        val cartella = a.file?.parentFile ?: return
        if (cartella.name.startsWith("bozza-")) {
            viewModelScope.launch(Dispatchers.IO) { togliBozza(cartella) }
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
}
