/*
 * Attaches at most the first ten Uris, one by one, in order.
 */
package it.solneren.jarvis

import android.net.Uri

internal suspend fun allegaFileMultipli(uris: List<Uri>, attivita: MainActivity) = uris.take(10).forEach { attivita.allegaUri(it) }
