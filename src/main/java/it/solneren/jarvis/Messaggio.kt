/*
 * Holds one chat message as an immutable value, and each instance gets a fresh random UUID string
 * as id unless one is passed.
 */
package it.solneren.jarvis

import java.util.UUID

data class Messaggio(
    val chi: Chi,
    val testo: String,
    val esperto: Boolean = false,
    val citazione: String? = null,
    val fileAllegati: List<String> = emptyList(),
    val file: FileJarvis? = null,
    val scrive: Boolean = false,
    val nota: String? = null,
    val id: String = UUID.randomUUID().toString(),
)
