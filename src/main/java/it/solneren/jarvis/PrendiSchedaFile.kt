/*
 * Fetches the file of a FILE message into the cache (kept under the key jarvis-<id>, as fileScelti
 * uses it), showing the download's progress and error in the card's states.
 */
package it.solneren.jarvis

import androidx.compose.runtime.MutableState
import java.io.File

/** Il file della scheda: quello già in cache (scarica lo ritrova), oppure scaricato ora; null se non si riesce. */
internal suspend fun prendiSchedaFile(
    fileState: MutableState<File?>, progressoState: MutableState<Float?>, modello: Modello,
    f: FileJarvis, erroreState: MutableState<String?>,
): File? {
    erroreState.value = null; progressoState.value = 0f
    return try {
        modello.api.scarica("/api/file/${f.id}", f.nome, "jarvis-${f.id}") { progressoState.value = it }.also { fileState.value = it }
    } catch (e: Exception) { erroreState.value = e.message ?: "Errore"; null } finally { progressoState.value = null }
}
