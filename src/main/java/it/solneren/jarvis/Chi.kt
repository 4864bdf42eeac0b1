/*
 * Enum with four fixed values: TU, JARVIS, FILE and AVVISO.
 */
package it.solneren.jarvis

enum class Chi { TU, JARVIS, FILE, AVVISO }
