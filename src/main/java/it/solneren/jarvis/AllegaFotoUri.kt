/*
 * Passes each Uri to allegaUri in list order; an empty list attaches nothing.
 */
package it.solneren.jarvis

import android.net.Uri

// Allega una alla volta le Uri scelte, nell'ordine ricevuto
internal suspend fun allegaFotoUri(uris: List<Uri>, attivita: MainActivity) {
    for (uri in uris) attivita.allegaUri(uri)
}
