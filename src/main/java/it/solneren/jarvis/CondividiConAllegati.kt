/*
 * Downloads every attachment, keeps the ones that succeed, then shares them with the message text.
 */
package it.solneren.jarvis

import android.content.Context
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Condivide il testo del messaggio insieme ai suoi allegati;
// quelli che non si riescono a scaricare vengono saltati.
internal suspend fun condividiConAllegati(m: Messaggio, context: Context, modello: Modello) {
    val files = m.fileAllegati.mapNotNull {
        runCatching { modello.api.mioFile(it) }.getOrNull()
    }
    // Still runs when all downloads fail, so only the text is shared; not once cancelled.
    currentCoroutineContext().ensureActive()
    condividi(context, files, m.testo)
}
