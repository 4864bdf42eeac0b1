/*
 * Downloads the file through mioFile and opens it with apri; if the download fails, nothing is
 * opened.
 */
package it.solneren.jarvis

import android.content.Context
import androidx.compose.runtime.MutableState

// Scarica il file e lo apre; alla fine toglie l'indicatore di lavoro
internal suspend fun apriMieiFile(
    modello: Modello, n: String, context: Context, lavora: MutableState<Boolean>,
) {
    runCatching { modello.api.mioFile(n) }.getOrNull()?.let { f -> apri(context, f) }
    // Also reached when the download fails, so the indicator clears then too.
    lavora.value = false
}
