/*
 * Hosts the Compose UI, asks for microphone permission on request, reports foreground and
 * background changes to Modello, and turns Android share intents into text or attachments. Shared
 * content flows from onCreate or onNewIntent into condivisoDa, then through allegaUri to
 * modello.allega.
 */
package it.solneren.jarvis

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private val modello: Modello by viewModels()

    /**
     * The result callback is empty, so the user's choice is not forwarded to Modello here.
     */
    private val permessoMicrofono = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* utente ha scelto: niente da fare subito */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            AppJarvis(
                modello = modello,
                onChiediMicrofono = { permessoMicrofono.launch(Manifest.permission.RECORD_AUDIO) }
            )
        }
        modello.avvia()
        // The launch intent is handled here, and later shares arriving at the running activity go
        // through onNewIntent.
        condivisoDa(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        condivisoDa(intent)
    }

    override fun onResume() { super.onResume(); modello.tornaDavanti() }

    override fun onPause()  { super.onPause();  modello.vaInSottofondo() }

    /** "Condividi → Jarvis": testo/link senza file → campo di testo; file (max 10) → allegati. */
    private fun condivisoDa(intent: Intent?) {
        intent ?: return
        // Any action other than the two send actions returns here, so ordinary launches change
        // nothing.
        val uris: List<Uri> = when (intent.action) {
            Intent.ACTION_SEND ->
                listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) ?: emptyList()
            else -> return
        }

        // Il body può arrivare come EXTRA_SUBJECT e/o EXTRA_TEXT.
        val parti = listOfNotNull(
            intent.getStringExtra(Intent.EXTRA_SUBJECT),
            intent.getStringExtra(Intent.EXTRA_TEXT)
        ).filter { it.isNotBlank() }
        // distinct drops a subject that repeats the text, so "Ciao" plus "Ciao" gives "Ciao",
        // while "Nota" plus "testo" gives "Nota testo".
        val testo = parti.distinct().joinToString(" ")
        // The text fills the input field only when no files came with it, so a share with files
        // drops its text.
        if (testo.isNotBlank() && uris.isEmpty()) {
            modello.testoCondiviso = testo
            modello.sotto = "Link arrivato: aggiungi la tua domanda e invia."
        }
        // Attachments are added one after another in their shared order, and any beyond the tenth
        // are ignored.
        lifecycleScope.launch {
            uris.take(10).forEach { allegaUri(it, da = "condividi-android") }
        }
        // Consuma l'intent sostituendolo con uno vuoto
        setIntent(Intent(this, MainActivity::class.java))
    }

    /** Legge una Uri (contentResolver) e la mette tra gli allegati.
     *  Le immagini vengono ridotte in JPEG; se la riduzione fallisce restano i byte originali. */
    suspend fun allegaUri(uri: Uri, da: String = "app-android") {
        // Name, type and bytes are read on the IO dispatcher, with "file" and a generic binary
        // type as fallbacks.
        val (nome, mime, byteOriginali) = withContext(Dispatchers.IO) {
            var nome = "file"
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) nome = c.getString(0) ?: nome }
            val mime = contentResolver.getType(uri) ?: "application/octet-stream"
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            Triple(nome, mime, bytes)
        }
        // If the stream cannot be opened, nothing is attached and no message is shown.
        val dati = byteOriginali ?: return
        if (!mime.startsWith("image/")) {
            modello.allega(dati, nome, mime, da); return
        }
        // Riduce l'immagine su Dispatchers.Default (lavoro CPU-bound).
        val rid = withContext(Dispatchers.Default) { rimpicciolisci(dati) }
        // "IMG_1.png" becomes "IMG_1", and ".png" becomes "foto".
        val base = nome.substringBeforeLast('.')
            .ifEmpty { "foto" }
        // When the reduction returns null, the original bytes, name and type are kept.
        if (rid != null) {
            modello.allega(rid, "$base.jpg", "image/jpeg", da)
        } else {
            modello.allega(dati, nome, mime, da)
        }
    }
}
