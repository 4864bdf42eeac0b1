/*
 * Keeps one local copy under the final name by moving the draft, or by writing the bytes.
 */
package it.solneren.jarvis

import java.io.File

/** Salva l'allegato col nome leggibile e tieni UN'UNICA copia (rinomina la bozza).
 *  Se la rinomina fallisce ricade sulla scrittura esplicita dei dati. */
fun Modello.allegaSalva(id: String, nomeMac: String, bozza: File?, dati: ByteArray): File? = try {
    val f = api.locale("$id-$nomeMac", nomeMac)
    if (bozza?.renameTo(f) != true) f.writeBytes(dati)
    // This removes the draft's folder only when the folder is empty.
    bozza?.parentFile?.delete()
    f
} catch (_: Throwable) { null }
