package it.solneren.jarvis

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class CollegamentoTest : Prova() {
    @Test fun collegaConIndirizzoECodice() {
        avvia()
        aspettaTesto("Codice")
        ui.onNode(hasSetTextAction() and hasText("Indirizzo", substring = true)).performTextInput(server.indirizzo().removePrefix("https://"))
        ui.onNode(hasSetTextAction() and hasText("Codice")).performTextInput("123456")
        nodo("Collega").performClick()
        aspetta { modello.collegato == true }
        aspettaTesto("Pronto")
    }
}
