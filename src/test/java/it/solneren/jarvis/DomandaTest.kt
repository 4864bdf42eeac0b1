package it.solneren.jarvis

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test

class DomandaTest : Prova() {
    @Test fun domandaScrittaERispostaInUnaBolla() {
        inChat()
        ui.onNode(hasSetTextAction()).performTextInput("Quanto dista la Luna")
        ui.onNodeWithContentDescription("Invia").performClick()
        aspetta { modello.messaggi.any { it.chi == Chi.JARVIS && !it.scrive && it.testo.isNotEmpty() } }
        val risposta = modello.messaggi.last { it.chi == Chi.JARVIS }.testo
        assertTrue(risposta, risposta.contains("Luna"))
        aspettaTesto(risposta.take(20))
    }
}
