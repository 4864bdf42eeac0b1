/*
 * Restarts event listening and flushes the queue when the network returns while connected.
 */
package it.solneren.jarvis

/** La rete è tornata: riconnetti il canale reale e porta su la coda locale. */
suspend fun Modello.onAvailableSvuotaCoda() {
    val eraInLinea = inLinea
    inLinea = true
    if (!eraInLinea && collegato == true) {
        ascoltaEventi()
        svuotaCoda()
    }
}
