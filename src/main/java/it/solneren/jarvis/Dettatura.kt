/*
 * Runs Italian voice dictation: inizia creates a new recognizer and streams partial text into the
 * observable detto. chiudi is reached on final results, on error or by the caller; it tears the
 * recognizer down once and hands the trimmed text to finito.
 */
package it.solneren.jarvis

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Dettatura vocale in italiano con SpeechRecognizer: alla chiusura il testo
 * riconosciuto, senza spazi ai bordi, va a [finito]. */
class Dettatura(private val context: Context) {
    /**
     * Compose state, so readers recompose on change; it is also the guard that lets chiudi run
     * only once per session.
     */
    var ascolta by mutableStateOf(false)
        private set
    var detto by mutableStateOf("")
        private set

    /**
     * Set by the caller before inizia; it receives the trimmed text, which is empty when nothing
     * was heard.
     */
    var finito: (String) -> Unit = {}
    private var riconoscitore: SpeechRecognizer? = null

    val disponibile: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)

    fun inizia() {
        // Cleared so text from an earlier session never reaches finito.
        detto = ""
        val r = SpeechRecognizer.createSpeechRecognizer(context)
        riconoscitore = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}

            // On any error chiudi still delivers whatever partial text was already collected.
            override fun onError(error: Int) = chiudi()

            // Takes the top-ranked hypothesis; if the list is missing or empty, the last partial
            // text stays.
            override fun onResults(results: Bundle?) {
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.let { detto = it }
                chiudi()
            }

            // Blank partials are skipped so a silent update does not wipe text already heard.
            override fun onPartialResults(partialResults: Bundle?) {
                partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.let { if (it.isNotBlank()) detto = it }
            }

            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        val intento = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // Set before startListening so a callback that arrives early finds the session open.
        ascolta = true
        r.startListening(intento)
    }

    fun chiudi() {
        if (!ascolta) return
        ascolta = false
        // Wrapped so a failure while stopping still lets the state reset and finito run.
        runCatching { riconoscitore?.stopListening(); riconoscitore?.destroy() }
        riconoscitore = null
        finito(detto.trim())
    }
}
