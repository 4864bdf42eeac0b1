/*
 * Immutable value holder for one chat result and its display fields.
 */
package it.solneren.jarvis

data class RisultatoChat(val id: String, val titolo: String, val ora: String, val frammento: String)
