package it.solneren.jarvis

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SchermateTest : Prova() {
    private fun campo(t: String) = ui.onNode(hasSetTextAction() and hasText(t, substring = true))
    /** Un file in file-jarvis con la Uri del FileProvider dell'app. */
    private fun uri(nome: String): Uri = FileProvider.getUriForFile(app, "it.solneren.jarvis.file",
        File(app.cacheDir, "file-jarvis").apply { mkdirs() }.let { File(it, nome) }.apply { writeText("contenuto di $nome") })
    /** Una condivisione all'attività già aperta. L'app consuma l'intent (setIntent): si rimette quello d'avvio,
     *  da cui ActivityScenario riconosce la sua attività (senza, close() aspetterebbe per sempre). */
    private fun condividi(i: Intent) = scenario.onActivity {
        val avvio = it.intent; InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, i); it.intent = avvio }

    @Test fun richiestaDelCodice() {
        avvia(); aspettaTesto("Codice")
        campo("Indirizzo").performTextInput(server.indirizzo().removePrefix("https://"))
        nodo("Non hai il codice? Richiedilo").performClick()
        campo("Il tuo nome e cognome").performTextInput("Ada Rossi")
        nodo("Invia richiesta all'amministratore").performClick()
        aspettaTesto("✅ Richiesta di Ada Rossi")
        assertTrue(server.ultimo("/api/richiedi_codice").contains("Ada Rossi"))
    }

    @Test fun allegatoProntoPoiTolto() {
        inChat()
        runBlocking { attivita().allegaUri(uri("nota.txt")) }
        aspetta { c_e("nota.txt") && c_e("pronto") }
        assertTrue(server.ultimaQuery("/api/allega").contains("nome=nota.txt"))
        ui.onNodeWithContentDescription("Elimina").performClick()
        aspetta { !c_e("nota.txt") }
        assertTrue(modello.allegati.isEmpty())
    }

    @Test fun testoEFileCondivisi() {
        inChat()
        condividi(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://esempio.it/luna"))
        aspettaTesto("Link arrivato")
        campo("https://esempio.it/luna").assertExists()
        condividi(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(uri("a.txt"), uri("b.txt"))))
        aspetta { modello.allegati.count { it.stato == StatoAllegato.PRONTO } == 2 }
        assertEquals(listOf("a.txt", "b.txt"), modello.allegati.map { it.nome })
        aspetta { c_e("a.txt") && c_e("b.txt") }
    }

    @Test fun voceEDettaturaRestanoSpenteDopoIlRiavvio() {
        inChat()
        ui.onNodeWithContentDescription("Menu").performClick()
        nodo("Risposte anche a voce").performClick()
        nodo("Dettatura del telefono").performClick()
        aspetta { !modello.voceStato && !modello.dettaturaStato }
        scenario.close()
        avvia(); aspetta { modello.collegato == true }
        assertFalse(modello.voceStato || modello.dettaturaStato || modello.voce || modello.dettaturaAttiva)
    }

    @Test fun scollegaTornaAlCollegamento() {
        inChat()
        val cookie = app.getSharedPreferences("jarvis", 0).getString("permesso", null)
        ui.onNodeWithContentDescription("Menu").performClick()
        nodo("Scollega questo telefono").performClick()
        aspettaTesto("Non hai il codice?")
        val stato = (URL(server.indirizzo() + "/api/stato").openConnection()).run {
            setRequestProperty("Cookie", "jarvis_web=$cookie"); getInputStream().reader().readText() }
        assertTrue(stato, stato.contains("\"collegato\":false"))
    }
}
