/*
 * Gets the downloaded file, then saves it according to the Android version. On Android 10 and
 * later it copies the file into Download/JARVIS off the main thread and reports the result in
 * modello.sotto. Earlier versions open a picker named after the file instead.
 */
package it.solneren.jarvis

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Salva il file scaricato. Da Android 10 in poi finisce in Download/JARVIS,
 * prima si chiede dove salvarlo.
 */
suspend fun salvaSchedaFile(
    modello: Modello,
    f: FileJarvis,
    scegliDove: ManagedActivityResultLauncher<String, Uri?>,
    fileState: MutableState<File?>,
    progressoState: MutableState<Float?>,
    erroreState: MutableState<String?>,
    context: Context
) {
    // A null result ends the call here, leaving modello.sotto unchanged.
    val file = prendiSchedaFile(fileState, progressoState, modello, f, erroreState) ?: return
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // Prima di Android 10 si chiede dove salvare.
        scegliDove.launch(f.nome)
        // The picker is only launched, not awaited, so this path sets no message.
        return
    }
    // A null Uri from the copy counts as a failure.
    val salvato =
        withContext(Dispatchers.IO) { salvaNelDownload(context, file, f) }
    modello.sotto = if (salvato != null) "Salvato in Download/JARVIS: ${f.nome}"
    else "Non sono riuscito a salvarlo."
}
