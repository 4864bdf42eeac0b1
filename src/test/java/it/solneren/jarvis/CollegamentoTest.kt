package it.solneren.jarvis

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertNull
import org.junit.Test

class CollegamentoTest : Prova() {
    @Test fun collegaConIndirizzoECodice() {
        avvia()
        aspettaTesto("Codice")
        nodo("Collega").performClick()   // senza indirizzo: il suggerimento, e nessuna chiamata
        aspettaTesto("Scrivi l'indirizzo di JARVIS")
        assertNull(server.ultimo("/api/collega"))
        ui.onNode(hasSetTextAction() and hasText("Indirizzo", substring = true)).performTextInput(server.indirizzo().removePrefix("https://"))
        ui.onNode(hasSetTextAction() and hasText("Codice")).performTextInput("123456")
        nodo("Collega").performClick()
        aspetta { modello.collegato == true }
        aspettaTesto("Pronto")
    }
}
