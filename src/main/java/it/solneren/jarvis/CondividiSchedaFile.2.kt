/*
 * Gets the downloaded file through the same step used for saving, then shares it as a one-item
 * list.
 */
package it.solneren.jarvis

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

/** Condivide il file scaricato. */
suspend fun condividiSchedaFile(
    fileState: MutableState<File?>,
    progressoState: MutableState<Float?>,
    modello: Modello,
    f: FileJarvis,
    erroreState: MutableState<String>,
    context: Context
) {
    // If no file comes back, nothing is shared.
    val file = schedaFilePrendi(fileState, progressoState, modello, f, erroreState) ?: return
    condividi(context, listOf(file), "")
}
