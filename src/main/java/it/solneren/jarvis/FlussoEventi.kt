/*
 * Opens a streaming GET to the events endpoint on the IO dispatcher, reports the status to the
 * model's handlers, then passes each JSON data line to Modello.evento, switching to the main
 * thread for every callback.
 */
package it.solneren.jarvis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Ascolta il flusso SSE del server e passa ogni evento al modello sul thread principale;
// si ferma quando il flusso finisce o la corutina viene annullata.
internal suspend fun CoroutineScope.flussoEventi(modello: Modello) = withContext(Dispatchers.IO) {
    val risposta =
        modello.api.clientEventi.newCall(modello.api.richiesta("/api/eventi").header("Accept", "text/event-stream").get().build()).execute()
    risposta.use {
        // The 401 and 423 statuses get their own handlers and return before the body is read.
        if (it.code == 401) { withContext(Dispatchers.Main) { modello.ascoltaSetNonCollegato() }; return@withContext }
        if (it.code == 423) { withContext(Dispatchers.Main) { modello.ascoltaSetBloccato() }; return@withContext }
        withContext(Dispatchers.Main) { modello.ascoltaImpostaStato() }
        val corpo = it.body!!.source()
        while (isActive) {
            val riga = corpo.readUtf8Line() ?: break
            if (!riga.startsWith("data: ")) continue
            // A line whose JSON fails to parse is skipped without ending the stream.
            val evento = runCatching { JSONObject(riga.removePrefix("data: ")) }.getOrNull() ?: continue
            withContext(Dispatchers.Main) { modello.evento(evento) }
        }
    }
}
