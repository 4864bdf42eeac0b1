/*
 * Draws one chat message row in a lazy list by wrapping its Bolla in a Box. The row may be dimmed,
 * and search highlight data is passed along.
 */
package it.solneren.jarvis

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

internal class SchermataChatIndexedItem(
    private val items: List<Messaggio>,
    private val daModificare: Int,
    private val modello: Modello,
    private val parola: String,
    private val attuale: Pair<Int, Int>?,
    private val cerca: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val messaggio = items[i]
        // With daModificare = -1 nothing is dimmed. With 3, rows 3, 4 and later draw at 45%
        // opacity.
        val sbiadito = daModificare >= 0 && i >= daModificare
        Box(
            if (sbiadito) Modifier.alpha(0.45f) else Modifier
        ) {
        // The word is passed only while the search is open and the word is not empty.
        // attuale.second goes only to the row whose index equals attuale.first; every other row
        // gets -1.
        Bolla(
            messaggio, modello,
            if (cerca.value && parola.isNotEmpty()) parola else null,
            if (attuale?.first == i) attuale.second else -1
        )
        }
    }
}
