package it.solneren.jarvis

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class ElencoChatTest : Prova() {

    /** Una domanda nella chat attiva, fino alla risposta finita e al titolo che il server le dà. */
    private fun chiedi(t: String) {
        modello.invia(t)
        aspetta { val m = modello; m.chat.any { it.id == m.chatAttiva && it.titolo != "Nuova chat" } &&
            m.messaggi.any { it.chi == Chi.JARVIS && !it.scrive && t in it.testo } }
    }
    private fun nuova() { val n = modello.chat.size; modello.nuovaChat(); aspetta { modello.chat.size == n + 1 && modello.messaggi.isEmpty() } }
    private fun menu(voce: String) { ui.onNodeWithContentDescription("Menu").performClick(); ui.onNodeWithText(voce).performClick() }

    @Test fun nuovaChatDalMenu() {
        inChat(); chiedi("Quanto pesa una balena")
        menu("Nuova chat")
        aspetta { modello.chat.size == 2 && modello.messaggi.isEmpty() }
        aspetta { !c_e("Quanto pesa una balena") }
    }

    @Test fun apriUnAltraChat() {
        inChat(); chiedi("Parliamo di Marte e delle sue lune"); nuova(); chiedi("Parliamo di Giove")
        menu("Le mie chat")
        ui.onNodeWithText("Parliamo di Marte e delle sue").performClick()
        aspettaTesto("Hai scritto «Parliamo di Marte e delle sue lune»")
        ui.onNodeWithText("Parliamo di Marte e delle sue").assertExists()
        assertEquals("Parliamo di Marte e delle sue", modello.titoloChat)
    }

    @Test fun eliminaDopoLaConferma() {
        inChat(); chiedi("Chat da tenere"); nuova(); chiedi("Chat da buttare")
        menu("Le mie chat")
        fun cestino(t: String) = ui.onNode(hasClickAction() and hasParent(hasText(t))).performClick()
        cestino("Chat da tenere"); aspettaTesto("Eliminare la chat?")
        ui.onNodeWithText("Annulla").performClick()
        aspetta { !c_e("Eliminare la chat?") }
        cestino("Chat da buttare"); ui.onNodeWithText("Elimina").performClick()
        aspetta { modello.chat.map { it.titolo } == listOf("Chat da tenere") && !c_e("Chat da buttare") }
    }

    @Test fun cercaNelleChatEApreIlRisultato() {
        inChat(); chiedi("Le balene cantano"); nuova(); chiedi("Ricetta della pizza")
        menu("Le mie chat")
        val campo = ui.onNode(hasSetTextAction() and !hasText("Scrivi a JARVIS…"))
        campo.performTextInput("   ")   // vuota: passati i 300 ms (e il tempo di una chiamata) il server non ha visto niente
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS); Thread.sleep(300)
        assertNull(server.ultimaQuery("/api/chat/cerca"))
        campo.performTextReplacement("balene")
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        aspettaTesto("Le balene cantano")
        ui.onNode(hasClickAction() and hasText("Le balene cantano")).performClick()
        aspetta { modello.titoloChat == "Le balene cantano" }
        ui.onNode(hasSetTextAction() and hasText("balene")).assertExists()
    }
}
