/*
 * Produces a preview bitmap for a file, reading the local copy if one exists and otherwise
 * fetching the bytes from /api/mio_file; any failure ends as a null preview.
 */
package it.solneren.jarvis

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URLEncoder

// Anteprima di un file: dalla copia gia' scaricata (ridotta) oppure chiedendola al server
internal suspend fun caricaAnteprimaMieiFile(modello: Modello, n: String, nome: String): ImageBitmap? {
    val cache = modello.api.giaScaricato(n, nome)
    // A thrown network error is absorbed by runCatching and a non-200 reply gives null bytes, so
    // both cases return null.
    val bytes = cache?.readBytes() ?: runCatching {
        modello.api.client.newCall(
            modello.api.richiesta("/api/mio_file?f=" + URLEncoder.encode(n, "UTF-8")).get().build(),
        ).execute().use { if (it.code == 200) it.body?.bytes() else null }
    }.getOrNull()
    return bytes?.let {
        BitmapFactory.decodeByteArray(it, 0, it.size, BitmapFactory.Options().apply {
            // Local copies are decoded at one-eighth width and height, while bytes from the server
            // keep full size.
            inSampleSize = if (cache != null) 8 else 1
        })?.asImageBitmap()
    }
}
