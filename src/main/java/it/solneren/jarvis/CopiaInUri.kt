/*
 * Copies a file's bytes into a content Uri and reports the outcome as a Boolean.
 */
package it.solneren.jarvis

import android.content.Context
import android.net.Uri
import java.io.File

internal fun copiaInUri(context: Context, uri: Uri, file: File): Boolean =
    runCatching {
        context.contentResolver.openOutputStream(uri)?.use { out ->
            file.inputStream().use { input -> input.copyTo(out) }
        }
    }.isSuccess
