/*
 * Passes a single Uri straight to the activity's allegaUri, nothing else.
 */
package it.solneren.jarvis

import android.net.Uri

internal suspend fun allegaUnoCamera(attivita: MainActivity, u: Uri) {
    attivita.allegaUri(u)
}
