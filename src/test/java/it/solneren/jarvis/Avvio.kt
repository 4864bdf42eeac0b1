package it.solneren.jarvis

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

/**
 * L'avvio dell'app come qui la avvia il suo host (README): il server di prova di stubs/, poi
 * MainActivity sotto Robolectric come la lancia Android, e stampa quel che mostra lo schermo.
 * Con -Ddomanda=… si collega col codice del server e fa la domanda, stampando la risposta.
 */
class Avvio : Prova() {
    private fun stampa(titolo: String) {
        val righe = mutableListOf<String>()
        fun visita(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { righe += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { righe += "[${it.text}]" }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { righe += "($it)" }
            n.children.forEach(::visita)
        }
        visita(ui.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("\n── $titolo ──\n" + righe.joinToString("\n") + "\n")
    }

    @Test fun avvio() {
        println("Server JARVIS di prova su ${server.indirizzo()}")
        avvia()
        aspetta { modello.collegato != null }
        stampa("Prima schermata")
        val domanda = System.getProperty("domanda") ?: return
        ui.onNode(hasSetTextAction() and hasText("Indirizzo", substring = true)).performTextInput(server.indirizzo())
        ui.onNode(hasSetTextAction() and hasText("Codice")).performTextInput(System.getProperty("codice", "123456"))
        nodo("Collega").performClick()
        aspetta { modello.statoOk }
        stampa("Collegato")
        ui.onNode(hasSetTextAction()).performTextInput(domanda)
        ui.onNodeWithContentDescription("Invia").performClick()
        aspetta(30_000) { modello.messaggi.any { it.chi == Chi.JARVIS && !it.scrive && it.testo.isNotEmpty() } }
        stampa("Dopo la domanda")
    }
}
