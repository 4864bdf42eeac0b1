/*
 * Downloads an app update and hands it to the Android package installer, and reacts to the app
 * entering or leaving the foreground. Download progress goes to progressoAggiornamento and a
 * failure message to sotto, while the foreground flag gates the refresh work.
 */
package it.solneren.jarvis

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class Modello(app: Application, val api: Api, private val lettore: Lettore) : AndroidViewModel(app) {

    private var inPrimoPiano = false

    // Scarica e installa l'ultima versione dell'app, mostrando l'avanzamento e poi
    // lanciando il pacchetto nell'installer di Android.
    fun aggiorna(context: Context): Job = viewModelScope.launch {
        progressoAggiornamento = 0f
        // runCatching turns any download error into a null file, so the failure branch below
        // handles it.
        val file = runCatching {
            // Elimina l'apk rimasto in cache da un aggiornamento precedente.
            File(context.cacheDir, "aggiornamento.apk").delete()
            api.scarica("/app/jarvis.apk", "JARVIS.apk", "aggiornamento-${aggiornamento?.optLong("versionCode")}") {
                progressoAggiornamento = it
            }
        }.getOrNull()
        // Progress is reset before the result is checked, so it is cleared on both success and
        // failure.
        progressoAggiornamento = null
        if (file == null) { sotto = "Non sono riuscito a scaricare l'aggiornamento: riprova."; return@launch }
        val uri = FileProvider.getUriForFile(context, context.packageName + ".file", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    fun tornaDavanti() {
        inPrimoPiano = true
        // The flag is set first, so it stays true even when collegato is false or null.
        if (collegato != true) return
        ascoltaEventi()
        // These calls run one after another in a single coroutine.
        viewModelScope.launch { caricaOggi(); prendiCondivisi(); svuotaCoda(); controllaAggiornamento() }
    }

    fun vaInSottofondo() {
        inPrimoPiano = false
        lettore.zittisci()
    }

}
