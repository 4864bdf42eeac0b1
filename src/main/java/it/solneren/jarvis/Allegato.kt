package it.solneren.jarvis

import java.io.File
import java.util.UUID

/** Un allegato da inviare col messaggio: già caricato (idMac) oppure con i
 * byte o il file ancora su questo telefono. */
data class Allegato(
    val nome: String,
    val stato: StatoAllegato,
    val idMac: String? = null,
    val dati: ByteArray? = null,
    val tipo: String = "application/octet-stream",
    /** File su disco da allegare al posto dei byte in memoria. */
    val file: File? = null,
    /** Identificativo univoco dell'allegato, distinto anche fra allegati con lo stesso nome. */
    val id: String = UUID.randomUUID().toString(),
)

/** A che punto è l'allegato: in invio, pronto sul server, in attesa della rete, fallito. */
enum class StatoAllegato { INVIO, PRONTO, ATTESA, ERRORE }
