/*
 * Writes the attachment bytes to a local draft file named from its id. Any failure gives null.
 */
package it.solneren.jarvis

import java.io.File

/** Bozza di anteprima da mostrare subito, col nome leggibile. */
fun Modello.allegaBozza(allegato: Allegato, nome: String, dati: ByteArray): File? = try {
    api.locale("bozza-${allegato.id}", nome).apply { writeBytes(dati) }
} catch (_: Throwable) { null }
