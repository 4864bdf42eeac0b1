/*
 * Hands one Uri directly to MainActivity.allegaUri, with no extra processing.
 */
package it.solneren.jarvis

import android.net.Uri

internal suspend fun allegaUnoFoglio(attivita: MainActivity, u: Uri) {
    attivita.allegaUri(u)
}
