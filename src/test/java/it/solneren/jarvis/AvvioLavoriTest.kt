/*
 * Robolectric tests that launch MainActivity through Prova and check what it does against the test
 * server. They cover a restart with a saved connection, an update handed to the package installer,
 * a reply stopped while it streams, and a trip to the background and back. Each test first sets up
 * the server or the saved state, then drives the screen or the activity lifecycle and checks the
 * model.
 */
package it.solneren.jarvis

import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** I lavori dell'avvio, dell'aggiornamento, dell'interruzione e del primo piano, da MainActivity. */
class AvvioLavoriTest : Prova() {

    /**
     * A saved connection makes the launch go straight to the chat, where the status reads
     * "Pronto".
     */
    @Test fun riavvioGiaCollegatoMostraLaChat() {
        collegato(); avvia()
        aspettaTesto("Pronto")
    }

    /**
     * The server announces version 19 and the bar shows it as "0.19". After the tap, progress must
     * be set at once. The started intent is a VIEW of the APK type through the ".file"
     * FileProvider authority, and progress is null again once the download ends.
     */
    @Test fun aggiornamentoScaricatoEDatoAllInstaller() {
        server.versione(19); inChat()
        aspettaTesto("Nuova versione di JARVIS: 0.19")
        nodo("Aggiorna").performClick()
        assertNotNull(modello.progressoAggiornamento)
        val i = avviato()
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", i.action to i.type)
        assertEquals("it.solneren.jarvis.file", i.data!!.authority)
        assertNotNull(server.ultimo("/app/jarvis.apk"))
        assertNull(modello.progressoAggiornamento)
    }

    @Test fun rispostaFermata() {
        inChat()
        // A question of 100 words keeps the reply streaming long enough for Ferma to be tapped
        // mid-way.
        ui.onNode(hasSetTextAction()).performTextInput("a ".repeat(100))
        ui.onNodeWithContentDescription("Invia").performClick()
        aspetta { modello.lavora && modello.messaggi.any { it.chi == Chi.JARVIS && it.testo.isNotEmpty() } }
        ui.onNodeWithContentDescription("Ferma").performClick()
        aspetta { !modello.lavora && modello.messaggi.none { it.scrive } }
        val r = modello.messaggi.last { it.chi == Chi.JARVIS }.testo
        // The stopped reply must keep its start and must not contain "parole", so no text arrives
        // after the stop.
        assertTrue(r, r.startsWith("Hai") && !r.contains("parole"))
    }

    @Test fun sottofondoPrimoPianoEPulizia() {
        val cartella = File(app.cacheDir, "file-jarvis")
        // A folder dated 31 days back must be gone after the chat opens, while a fresh one must
        // stay.
        val vecchia = File(cartella, "vecchia").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000) }
        val nuova = File(cartella, "nuova").apply { mkdirs() }
        inChat()
        assertFalse(vecchia.exists()); assertTrue(nuova.exists())
        modello.lettore.leggiConIlTelefono("Ciao")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow's init listener is called by hand so the TextToSpeech counts as ready before
        // the lifecycle checks.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertFalse(shadowOf(tts).isStopped)
        // Stepping down from RESUMED to STARTED must stop the speech.
        scenario.moveToState(Lifecycle.State.STARTED)
        assertTrue(shadowOf(tts).isStopped)
        // A message the server does not have and an empty status must both be replaced by the
        // reload when the activity is resumed.
        modello.messaggi += Messaggio(Chi.JARVIS, "Non più sul server"); modello.stato = ""
        scenario.moveToState(Lifecycle.State.RESUMED)
        aspetta { modello.stato == "Pronto" && modello.messaggi.isEmpty() }
    }
}
