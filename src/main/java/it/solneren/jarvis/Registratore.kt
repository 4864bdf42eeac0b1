/*
 * Records mono 16 kHz AAC audio in MPEG-4 to one cache file, so each recording overwrites the
 * last. inizia starts recording and sets the Compose flag registra. durata and volume read the
 * live recording. ferma stops and releases the recorder, then returns the file's bytes.
 */
package it.solneren.jarvis

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

// Registratore vocale
class Registratore(private val context: Context) {
    private var registratore: MediaRecorder? = null; var registra by mutableStateOf(false); private set; private var inizio = 0L
    private val file: File get() = File(context.cacheDir, "vocale.m4a")

    fun inizia(): Boolean {
        var r: MediaRecorder? = null
        return try {
            @Suppress("DEPRECATION") r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
            r.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION); r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); r.setAudioChannels(1); r.setAudioSamplingRate(16000); r.setAudioEncodingBitRate(32000)
            // These fields are set only after start succeeds, so a failed start leaves registra
            // false.
            r.setOutputFile(file.path); r.prepare(); r.start(); registratore = r; inizio = System.currentTimeMillis(); registra = true; true
        } catch (error: Throwable) { r?.release(); false }   // il microfono occupato non resta preso
    }

    val durata get() = if (registra) (System.currentTimeMillis() - inizio) / 1000.0 else 0.0
    /**
     * Scales the peak amplitude since the previous read to 0..1: for example, 16384 gives about
     * 0.5.
     */
    val volume get() = (registratore?.maxAmplitude ?: 0).toFloat() / 32767f

    fun ferma(): ByteArray? {
        val r = registratore ?: return null; registratore = null; registra = false
        runCatching { r.stop() }; r.release(); return runCatching { file.readBytes() }.getOrNull()
    }

}
