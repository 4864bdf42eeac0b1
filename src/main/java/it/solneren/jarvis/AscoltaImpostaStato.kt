/*
 * Sets the displayed state to penso while lavora holds, else attesa.
 */
package it.solneren.jarvis

fun Modello.ascoltaImpostaStato() {
    impostaStato(if (lavora) "penso" else "attesa")
}
