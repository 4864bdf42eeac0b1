package it.solneren.jarvis

import android.Manifest.permission.RECORD_AUDIO
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer.RESULTS_RECOGNITION
import android.speech.tts.TextToSpeech.SUCCESS
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

class MicrofonoTest : ProvaChat() {
    private val mic get() = ui.onNodeWithContentDescription("Microfono")
    /** In chat, col file che il registratore del telefono avrebbe scritto. */
    private fun pronto(permesso: Boolean = true) {
        if (permesso) shadowOf(app).grantPermissions(RECORD_AUDIO)
        inChat(); File(app.cacheDir, "vocale.m4a").writeText("audio di prova")
    }
    /** Tiene premuto oltre la soglia (280 ms dell'orologio vero), scorre di dx e, se su, rilascia. */
    private fun tieni(dx: Float, su: Boolean = true) = mic.run {
        performTouchInput { down(center) }; Thread.sleep(300)
        performTouchInput { moveBy(Offset(dx, 0f)) }
        if (su) performTouchInput { up() }
    }

    @Test fun vocaleTenutoERilasciatoVaAlServer() {
        pronto(); tieni(-5f)
        aspettaTesto("Hai scritto «Messaggio vocale di 14 byte»")
        assertEquals("audio di prova", server.ultimo("/api/voce"))
    }

    @Test fun scorrereASinistraAnnullaIlVocale() {
        pronto(); tieni(-2000f)
        aspettaTesto("Vocale annullato.")
        assertNull(server.ultimo("/api/voce"))
    }

    @Test fun senzaPermessoChiedeENonRegistra() {
        pronto(false); tieni(-5f, su = false)
        aspettaTesto("Serve il permesso del microfono")
        assertArrayEquals(arrayOf(RECORD_AUDIO), shadowOf(attivita()).lastRequestedPermission.requestedPermissions)
        assertFalse(c_e("scorri per annullare"))
    }

    @Test fun toccoDettaNelCampo() {
        val r = ComponentName(app, "Riconoscitore")
        shadowOf(app.packageManager).run { addServiceIfNotPresent(r); addIntentFilterForService(r, IntentFilter(RecognitionService.SERVICE_INTERFACE)) }
        pronto(); mic.performClick()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(RESULTS_RECOGNITION, arrayListOf("ciao dal telefono")) })
        aspetta { c_e("ciao dal telefono") }
        ui.onNode(hasSetTextAction()).assert(hasText("ciao dal telefono"))
    }

    @Test fun rispostaLettaDalTelefonoSeIlServerNonLaDice() {
        server.voceDalMac(false); inChat()
        scrivi("Come stai")
        aspetta { rispostaA("Come stai") && ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(SUCCESS)  // il motore del telefono è pronto
        assertEquals(modello.messaggi.last().testo, tts.lastSpokenText)
    }
}
