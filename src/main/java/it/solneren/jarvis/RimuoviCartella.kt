/*
 * Deletes a directory tree on the IO dispatcher and discards the success flag.
 */
package it.solneren.jarvis

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.rimuoviCartella(d: File) = withContext(Dispatchers.IO) {
    d.deleteRecursively()
    Unit
}
