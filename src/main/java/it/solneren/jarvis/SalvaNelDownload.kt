package it.solneren.jarvis

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Salva il file in Download/JARVIS. */
internal fun salvaNelDownload(
    context: Context,
    file: File,
    f: FileJarvis
): Uri? = salvaInDownload(context, file, f.mime)

/** Copia il file in Download/JARVIS con MediaStore (Android 10 e oltre); null se non riesce. */
internal fun salvaInDownload(context: Context, file: File, mime: String): Uri? = runCatching {
    val valori = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, file.name)
        put(MediaStore.Downloads.MIME_TYPE, mime.ifEmpty { "application/octet-stream" })
        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/JARVIS")
    }
    val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valori)!!
    context.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
    uri
}.getOrNull()
