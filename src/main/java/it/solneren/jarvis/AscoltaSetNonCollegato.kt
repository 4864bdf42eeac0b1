/*
 * Marks the model as not connected, which blocks reconnection in onAvailableSvuotaCoda.
 */
package it.solneren.jarvis

fun Modello.ascoltaSetNonCollegato() {
    collegato = false
}
