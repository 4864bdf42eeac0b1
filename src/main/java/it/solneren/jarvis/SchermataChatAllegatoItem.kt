/*
 * Draws one attachment row in a lazy list. It takes the attachment at index i, which must lie
 * within items, and passes it with modello to TesseraAllegato.
 */
package it.solneren.jarvis

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SchermataChatAllegatoItem(
    private val items: List<Allegato>,
    private val modello: Modello,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val allegato = items[i]
        TesseraAllegato(allegato, modello)
    }
}
