/*
 * Obtains the file through prendiSchedaFile, which also receives the file, progress and error
 * states, then shares only that file; a null result shares nothing.
 */
package it.solneren.jarvis

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

/** Condivide il file scaricato. */
internal suspend fun condividiSchedaFile(
    fileState: MutableState<File?>, progressoState: MutableState<Float?>, modello: Modello,
    f: FileJarvis, erroreState: MutableState<String?>, context: Context,
) {
    // Prende il file e lo condivide senza testo; se il file non arriva, non condivide niente.
    prendiSchedaFile(fileState, progressoState, modello, f, erroreState)?.let { condividi(context, listOf(it), "") }
}
