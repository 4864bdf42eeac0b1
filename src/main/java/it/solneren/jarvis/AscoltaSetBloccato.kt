/*
 * Sets the model's blocked flag, and nothing shown here clears it.
 */
package it.solneren.jarvis

fun Modello.ascoltaSetBloccato() {
    bloccato = true
}
