/*
 * Holds the chat state for the screen and sends queued messages with their attachments once the
 * app is online. Queued JSON messages are linked to their files through the "rid" field, so
 * `svuotaCoda` uploads the files first and then adds the returned ids to the message. Spoken
 * replies go to the server first, and the phone reads them aloud only as a fallback.
 */
package it.solneren.jarvis

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class Modello(application: Application) : AndroidViewModel(application) {

    val api = Api(prefs)
    val lettore = Lettore(application)

    val messaggi = mutableStateListOf<Messaggio>()
    var inLinea = false

    // frasi già lette dal telefono per la risposta in corso
    private var frasi = 0

    // messaggi in attesa di invio e, per rid, i file da allegare
    private val coda = ArrayDeque<JSONObject>()
    /**
     * Entries stay here until their message is sent, so a retry after a network drop uploads the
     * files again.
     */
    private val codaFile = HashMap<String, List<Allegato>>()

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
                    val r = api.chiama("/api/allega?nome=" + URLEncoder.encode(f.nome, "UTF-8") + "&da=app-android", "POST", corpo = b, mime = f.tipo)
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

    private var attesa = false
    private var ridAttivo = ""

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

}
