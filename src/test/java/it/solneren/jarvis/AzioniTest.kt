/*
 * UI tests for the long-press actions on chat bubbles (edit, reply, select and forward, report)
 * and for search inside the chat, run against the test server. ProvaChat adds helpers to type and
 * send a question, wait for the finished reply both on screen and on the server, find a bubble,
 * and read a field from the last JSON body the server got on a path.
 */
package it.solneren.jarvis

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

abstract class ProvaChat : Prova() {
    /**
     * The composer is the last editable field, since the search field comes before it when open.
     * It is cleared first, so text does not pile up.
     */
    fun scrivi(t: String) { ui.onAllNodes(hasSetTextAction()).onLast().run { performTextClearance(); performTextInput(t) }; ui.onNodeWithContentDescription("Invia").performClick() }
    /** L'ultima bolla è la risposta finita alla domanda t. */
    fun rispostaA(t: String) = modello.messaggi.lastOrNull()?.run { chi == Chi.JARVIS && !scrive && "«$t»" in testo } == true
    /** Fa la domanda e aspetta la risposta finita, anche sul server (la chat ne conta i messaggi). */
    fun chiedi(t: String): String {
        // The wait also requires the server's chat list to count as many messages as the screen,
        // so the reply is stored before the test goes on.
        scrivi(t); aspetta { val m = modello; rispostaA(t) && m.chat.any { it.messaggi == m.messaggi.size } }
        return modello.messaggi.last().testo
    }
    /** La bolla di quel testo (il titolo della chat lo ripete in alto). */
    fun bolla(t: String, fusa: Boolean = false) = ui.onAllNodesWithText(t, useUnmergedTree = fusa).onLast()
    /**
     * The unmerged tree reaches the bubble's own text node, which the long click needs.
     */
    fun tieniPremuto(t: String) = bolla(t, true).performTouchInput { longClick() }
    fun ricevuto(percorso: String, chiave: String) = JSONObject(server.ultimo(percorso)).getString(chiave)
}

class AzioniTest : ProvaChat() {
    @Test fun modificaERimandaLaDomanda() {
        inChat(); chiedi("Quanto dista la Luna")
        tieniPremuto("Quanto dista la Luna"); ui.onNodeWithText("Modifica").performClick()
        aspettaTesto("Fermato: stai modificando la domanda")
        ui.onNode(hasSetTextAction()).assert(hasText("Quanto dista la Luna"))
        assertEquals(0, modello.indiceModifica())  // da questa riga in giù le righe sono sbiadite
        chiedi("Quanto dista Marte")
        // The server gets the old question as "sostituisce", and on screen only the new question
        // remains.
        assertEquals("Quanto dista la Luna", ricevuto("/api/scrivi", "sostituisce"))
        assertEquals(listOf("Quanto dista Marte"), modello.messaggi.filter { it.chi == Chi.TU }.map { it.testo })
        assertFalse(c_e("Fermato"))
    }

    @Test fun rispondiCitandoUnaRisposta() {
        inChat(); val r = chiedi("Ciao")
        tieniPremuto(r); ui.onNodeWithText("Rispondi").performClick()
        aspettaTesto("↪ $r")
        chiedi("E poi")
        assertEquals(r, ricevuto("/api/scrivi", "citazione"))
    }

    @Test fun selezionaDueEInoltraTestiEFile() {
        inChat(); modello.allega("appunti".toByteArray(), "nota.txt", "text/plain")
        // The attachment must be ready before asking, so it goes out with "Ciao" and the forward
        // carries the file.
        aspetta { modello.allegati.any { it.stato == StatoAllegato.PRONTO } }
        val r = chiedi("Ciao")
        tieniPremuto("Ciao"); ui.onNodeWithText("Seleziona").performClick()
        ui.onNodeWithText(r).performClick()
        aspettaTesto("2 scelti")
        ui.onNodeWithText("Inoltra").performClick()
        aspetta { !modello.selezione }
        val i = avviato()
        assertEquals(Intent.ACTION_CHOOSER, i.action)
        val dentro = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, dentro.action)
        // The two chosen texts are joined by a blank line, and the file travels as EXTRA_STREAM.
        assertEquals("Ciao\n\n$r", dentro.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("nota.txt", dentro.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
    }

    @Test fun segnalaUnaRisposta() {
        inChat(); val r = chiedi("Ciao")
        tieniPremuto(r); ui.onNodeWithText("Segnala").performClick()
        aspettaTesto("Segnala questa risposta")
        ui.onNode(hasSetTextAction() and hasText("Motivo (facoltativo)")).performTextInput("Sbagliata")
        // This second "Segnala" is the dialog's confirm button.
        ui.onNodeWithText("Segnala").performClick()
        aspettaTesto("Grazie: segnalazione inviata")
        assertEquals(r, ricevuto("/api/segnala", "testo"))
        assertEquals("Sbagliata", ricevuto("/api/segnala", "motivo"))
    }

    @Test fun cercaUnaParolaNellaChat() {
        inChat(); chiedi("Dove vive il pinguino")
        ui.onNodeWithContentDescription("Cerca nella chat").performClick()
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextInput("vive")
        // "2/2" because the reply repeats the question between « and », so "vive" occurs twice.
        aspettaTesto("2/2")
        val t = bolla("Dove vive il pinguino", true).fetchSemanticsNode().config[Text].first()
        // The highlight covers characters 5 to 8, "vive", in "Dove vive il pinguino".
        assertEquals(listOf(5 until 9), t.spanStyles.map { it.start until it.end })
    }
}
