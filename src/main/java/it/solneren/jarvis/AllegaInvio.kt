/*
 * Uploads one attachment while updating its list entry. It adds the entry, writes a draft preview
 * on the IO dispatcher and posts the bytes. Then it swaps the draft for the final file and shows
 * the server's warnings. Network errors leave the entry waiting, other errors mark it failed, and a
 * cancellation goes on to the caller.
 */
package it.solneren.jarvis

import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Manda un allegato: anteprima locale, invio, salvataggio col nome leggibile e
 *  avvisi del server. Oltre 25 MB non si invia e si segna l'errore. */
suspend fun Modello.allegaInvio(nome: String, dati: ByteArray, tipo: String, da: String) {
    val a = Allegato(nome, StatoAllegato.INVIO, null, dati, tipo)
        .also { allegati.add(it) }
    // 25 MB
    if (dati.size > 26214400) {
        aggiornaAllegato(a) { it.copy(nome = "$nome (oltre 25 MB)", stato = StatoAllegato.ERRORE) }
        return
    }
    // La bozza non aspetta la rete: l'anteprima compare SUBITO.
    val bozza = withContext(Dispatchers.IO) { allegaBozza(a, nome, dati) }
    if (bozza != null) aggiornaAllegato(a) { it.copy(file = bozza) }
    try {
        val enc = URLEncoder.encode(nome, "UTF-8")
        // A reply that is not a JSON object becomes null, so no id is stored and no final copy is
        // saved.
        val r = api.chiama("/api/allega?nome=$enc&da=$da", "POST", corpo = dati, tipo = tipo) as? JSONObject
        val id = r?.optString("id")
        val finale = r?.optString("nome") ?: nome
        // The entry's bytes are dropped here, but the local dati still feeds allegaSalva.
        aggiornaAllegato(a) { it.copy(stato = StatoAllegato.PRONTO, idMac = id, dati = null) }
        // Tieni UN'unica copia col nome leggibile (la stessa dell'anteprima).
        if (!id.isNullOrEmpty()) {
            val salvata = withContext(Dispatchers.IO) { allegaSalva(id, finale, bozza, dati) }
            if (salvata != null) aggiornaAllegato(a) { it.copy(file = salvata) }
        }
        val avvisi = r?.optJSONArray("avvisi")
        if (avvisi != null && avvisi.length() > 0)
            messaggi.add(Messaggio(Chi.AVVISO, "⚠️ «$nome» ${List(avvisi.length()) { avvisi.getString(it) }.joinToString("; ")}."))
    } catch (_: ErroreApi.Rete) {
        // Niente rete: resta in attesa.
        aggiornaAllegato(a) { it.copy(stato = StatoAllegato.ATTESA) }
    } catch (c: CancellationException) {
        throw c
    } catch (t: Exception) {
        aggiornaAllegato(a) { it.copy(stato = StatoAllegato.ERRORE) }
        messaggi.add(Messaggio(Chi.AVVISO, "⛔ ${t.message}"))
    }
}

/**
 * Rebuilds the stored entry through f. The lookup is by id because each update stores a copy.
 */
private fun Modello.aggiornaAllegato(a: Allegato, f: (Allegato) -> Allegato) {
    val i = allegati.indexOfFirst { it.id == a.id }
    if (i >= 0) allegati[i] = f(allegati[i])
}
