package it.solneren.jarvis

import android.content.Context
import android.net.Uri
import java.io.File

/** Salva il file in Download/JARVIS. */
internal fun salvaNelDownload(
    context: Context,
    file: File,
    f: FileJarvis
): Uri? = salvaInDownload(context, file, f.mime)
