/*
 * Copies the file to the Uri the user picked and shows the result in modello.sotto.
 */
package it.solneren.jarvis

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend fun salvaSceltaUri(
    modello: Modello,
    f: FileJarvis,
    context: Context,
    uri: Uri,
    file: File
) {
    // The copy runs on Dispatchers.IO, and any failure comes back as false.
    val fatto = withContext(Dispatchers.IO) { copiaInUri(context, uri, file) }
    modello.sotto =
        if (fatto) "Salvato: ${f.nome}" else "Non sono riuscito a salvarlo."
}
