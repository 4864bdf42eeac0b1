/*
 * Speaks queued phrases that are downloaded as MP3 files, and can also read text through the
 * device's TextToSpeech engine. accoda starts each download at once and adds its Deferred to the
 * queue. A single chain of prossima calls takes one entry at a time, awaits it, plays it, and on
 * completion or failure launches the next call. parla and parlaTelefono are observable Compose
 * state. zittisci cancels the queue, stops both outputs and clears the flags, and the chain
 * notices this after its await.
 */
package it.solneren.jarvis

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Legge a voce le frasi in coda, una dopo l'altra, scaricate come MP3:
 * l'audio della prossima si scarica mentre parla quella corrente.
 */
class Lettore(private val context: Context, private val api: Api, private val ambito: CoroutineScope) {

    var parla by mutableStateOf(false)
        private set
    var parlaTelefono by mutableStateOf(false)
        private set
    val staParlando get() = parla || parlaTelefono

    private val coda = ArrayDeque<Deferred<File?>>()
    private var lettore: MediaPlayer? = null
    private var phraseCounter = 0

    /** Accoda una frase da leggere (download avviato subito, in parallelo). */
    fun accoda(percorso: String) {
        // The counter gives each download its own cache file name, for example frase-0.mp3 then
        // frase-1.mp3, so a prefetch never overwrites the file being played.
        val idx = phraseCounter++
        coda.addLast(ambito.async(Dispatchers.IO) {
            runCatching {
                api.client.newCall(api.richiesta(percorso).get().build()).execute().use { r ->
                    if (r.code != 200) return@async null
                    val f = File(context.cacheDir, "frase-$idx.mp3")
                    f.writeBytes(r.body!!.bytes())
                    f
                }
            }.getOrNull()
        })
        // A new chain starts only when none is running; otherwise the running chain will reach
        // this entry.
        if (!parla) ambito.launch { prossima() }
    }

    private suspend fun prossima() {
        // An empty queue ends the chain and lowers parla, so the next accoda starts a new chain.
        val d = coda.removeFirstOrNull() ?: run { parla = false; return }
        parla = true
        val file = d.await()
        if (!parla) return  // zittito nel frattempo
        // A failed or non-200 download is skipped and playback moves to the next phrase.
        if (file == null) { prossima(); return }
        val m = MediaPlayer()
        lettore = m
        runCatching {
            m.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            m.setDataSource(file.path)
            // Each finished clip frees its player and deletes its file before the next phrase is
            // taken.
            m.setOnCompletionListener { it.release(); file.delete(); ambito.launch { prossima() } }
            m.prepare()
            m.start()
        }.onFailure { m.release(); ambito.launch { prossima() } }
    }

    /** Legge il testo con la sintesi vocale di Android. */
    fun leggiConIlTelefono(testo: String) {
        // On the first call this only creates the engine and returns; the init callback sets
        // Italian and calls again, and then speaks the text.
        val motore = tts ?: TextToSpeech(context) { s ->
            if (s == TextToSpeech.SUCCESS) { tts?.language = Locale.ITALIAN; leggiConIlTelefono(testo) }
        }.also { tts = it; return }
        parlaTelefono = true
        motore.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { parlaTelefono = false }
            @Deprecated("") override fun onError(id: String?) { parlaTelefono = false }
        })
        // QUEUE_FLUSH drops any earlier utterance, and the text is cut to its first 600
        // characters. A motore not ready yet (or failed) refuses with no callback.
        if (motore.speak(testo.take(600), TextToSpeech.QUEUE_FLUSH, null, "jarvis") != TextToSpeech.SUCCESS) parlaTelefono = false
    }

    /** Ferma la lettura e svuota la coda. */
    fun zittisci() {
        // Cancelling the pending downloads stops their network work.
        coda.forEach { it.cancel() }
        coda.clear()
        runCatching { lettore?.stop(); lettore?.release() }
        lettore = null
        tts?.stop()
        parla = false
        parlaTelefono = false
    }

    private var tts: TextToSpeech? = null

    /** Spegne la sintesi vocale quando il modello se ne va. */
    fun chiudi() { tts?.shutdown(); tts = null }
}
