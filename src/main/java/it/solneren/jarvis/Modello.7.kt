/*
 * ViewModel that keeps the chat messages and editor attachments in Compose snapshot lists and
 * manages editing of an earlier message. Starting an edit stops any reply in progress, loads the
 * message's text, quote and attachments into the editor, and records which attachments it added.
 * Cancelling removes exactly those attachments again. fileScelti turns the selected messages into
 * local files.
 */
package it.solneren.jarvis

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import java.io.File

class Modello(app: Application) : AndroidViewModel(app) {

    private var attesa = false

    private val lettore = Lettore(app)

    private val api = Api(app)


    /**
     * Snapshot lists, so Compose recomposes when items are added or removed.
     */
    private val messaggi: SnapshotStateList<Messaggio> = mutableStateListOf()


    private val allegati: SnapshotStateList<Allegato> = mutableStateListOf()

    // ── Scrittura, selezione, modifica, file ──────────────────────────────────

    /** Id degli allegati aggiunti all'editor dall'ultima modifica iniziata. */
    private var allegatiModifica: List<String> = emptyList()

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
        citazione = m.citazione; setCitazioneFile(null)
        val nuovi = m.fileAllegati.mapNotNull { r ->
            val s = Regex("^([0-9a-f]{12})-(.+)$").find(r) ?: return@mapNotNull null
            Allegato(nome = s.groupValues[2], stato = StatoAllegato.PRONTO,
                risposta = s.groupValues[1], gia = api.giaScaricato(r, s.groupValues[2]))
        }.filter { a -> allegati.none { it.idMac == a.idMac } }
        // Only the newly added ids are recorded, so cancelling keeps attachments the user already
        // had.
        allegati.addAll(nuovi); allegatiModifica = nuovi.map { it.id }
        setTestoDaScrivere(m.testo)
    }

    fun annullaModifica() {
        if (modifica == null) return
        allegati.removeAll { it.id in allegatiModifica }
        allegatiModifica = emptyList(); citazione = null; setCitazioneFile(null)
        modifica = null; setTestoDaScrivere("")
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
}
