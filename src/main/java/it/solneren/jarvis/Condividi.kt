/*
 * Hands files to other apps through Android intents, with content Uris of the app's FileProvider
 * (authority packageName + ".file", the folder file-jarvis of the cache).
 */
package it.solneren.jarvis

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

private fun uriDi(context: Context, f: File) = FileProvider.getUriForFile(context, context.packageName + ".file", f)

/** Condivide testo e file con un'altra app, a scelta dell'utente. */
fun condividi(context: Context, files: List<File>, testo: String) {
    val uris = ArrayList(files.map { uriDi(context, it) })
    val i = when (uris.size) {
        0 -> Intent(Intent.ACTION_SEND).setType("text/plain")
        1 -> Intent(Intent.ACTION_SEND).setType(context.contentResolver.getType(uris[0]) ?: "text/plain").putExtra(Intent.EXTRA_STREAM, uris[0])
        else -> Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
    }
    if (testo.isNotBlank()) i.putExtra(Intent.EXTRA_TEXT, testo)
    context.startActivity(Intent.createChooser(i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
}

/** Apre il file con l'app che il telefono usa per quel tipo. */
fun apri(context: Context, file: File) {
    val uri = uriDi(context, file)
    val i = Intent(Intent.ACTION_VIEW).setDataAndType(uri, context.contentResolver.getType(uri) ?: "*/*")
    // Senza un'app per quel tipo non si apre niente.
    runCatching { context.startActivity(i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
}
