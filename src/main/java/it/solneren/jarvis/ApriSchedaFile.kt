/*
 * Follows the same fetch path as condividiSchedaFile but opens the result with apri instead; when
 * prendiSchedaFile returns null, nothing is opened.
 */
package it.solneren.jarvis

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun apriSchedaFile(
    fileState: MutableState<File?>, progressoState: MutableState<Float?>, modello: Modello,
    f: FileJarvis, erroreState: MutableState<String?>, context: Context,
) {
    // Prende il file e lo apre
    prendiSchedaFile(fileState, progressoState, modello, f, erroreState)?.let { apri(context, it) }
}
