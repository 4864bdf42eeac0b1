package it.solneren.jarvis

import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** Le regole su cui stanno i lavori, coi loro rami d'errore, contro il server di prova. */
class RegoleTest : Prova() {

    @Test fun collegaIndirizzoSbagliatoOCodiceErrato() = runBlocking {
        avvia()
        assertEquals("Scrivi l'indirizzo di JARVIS (es. jarvis.tuodominio.it).", modello.collega("123456", server.indirizzo().replace("https", "http")))
        assertNull(server.ultimo("/api/collega"))
        assertTrue(modello.collega("000000", server.indirizzo())!!.startsWith("Codice sbagliato"))
    }

    @Test fun avvioBloccatoOServerSpento() {
        collegato(); server.blocca(true); avvia()
        aspettaTesto(ErroreApi.Bloccato.message!!)
        scenario.close(); server.ferma(); avvia()
        aspetta { ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS); c_e("Server non raggiungibile") }
        assertEquals("Server non raggiungibile", modello.stato)
    }

    @Test fun eventiDellaRisposta() {
        avvia()
        val m = modello.messaggi
        fun ev(vararg e: String) = e.forEach { modello.evento(JSONObject(it)) }
        ev("""{"tipo":"utente","testo":"Ciao"}""", """{"tipo":"testo","pezzo":"Ciao"}""", """{"tipo":"testo","pezzo":" a te"}""",
            """{"tipo":"risposta_finita"}""", """{"tipo":"utente","testo":"Vuota"}""", """{"tipo":"risposta_finita"}""")
        m += Messaggio(Chi.TU, "In coda", nota = "⏳")
        ev("""{"tipo":"utente","testo":"In coda"}""")
        assertEquals(listOf("Ciao", "Ciao a te", "Vuota", "In coda", "…"), m.map { it.testo + if (it.scrive) "…" else "" })
        assertTrue(m.none { it.nota != null })
    }

    @Test fun cronologiaRicaricata() {
        inChat()
        server.mandaFile("nota.txt", "ciao".toByteArray(), "text/plain")
        val m = modello.messaggi
        runBlocking { modello.caricaOggi() }
        val id = m.single().id
        m.add(0, Messaggio(Chi.TU, "In coda", nota = "⏳"))
        runBlocking { modello.caricaOggi() }
        assertEquals(listOf(id, "In coda"), m.map { if (it.nota == null) it.id else it.testo })
    }

    @Test fun codaSenzaLineaOSenzaServer() {
        inChat()
        modello.inLinea = false
        modello.invia("Domanda in coda")
        assertEquals("Domanda in coda", modello.messaggi.single { it.nota != null }.testo)
        assertNull(server.ultimo("/api/scrivi"))
        runBlocking { modello.onAvailableSvuotaCoda() }
        assertTrue(server.ultimo("/api/scrivi").contains("Domanda in coda"))
        assertTrue(modello.messaggi.none { it.nota != null })
        server.ferma()
        modello.invia("Senza server")
        aspetta { modello.messaggi.any { it.testo == "Senza server" && it.nota != null } }
    }

    @Test fun allegatoTroppoGrandeOSenzaReteOAnnullato() {
        collegato(); server.ferma(); avvia()
        runBlocking {
            modello.allegaInvio("grande.bin", ByteArray(26214401), "application/octet-stream", "app-android")
            modello.allegaInvio("a.txt", "ciao".toByteArray(), "text/plain", "app-android")
        }
        // Un server che accetta e non risponde: l'invio si annulla a metà (la schermata che si chiude).
        ServerSocket(0).apply { soTimeout = 10_000 }.use { muto ->
            modello.api.indirizzo = "https://127.0.0.1:${muto.localPort}"
            runBlocking {
                val invio = launch { modello.allegaInvio("b.txt", "ciao".toByteArray(), "text/plain", "app-android") }
                withContext(Dispatchers.IO) { muto.accept() }.use { invio.cancelAndJoin() }
            }
        }
        assertEquals(listOf("grande.bin (oltre 25 MB)" to StatoAllegato.ERRORE, "a.txt" to StatoAllegato.ATTESA, "b.txt" to StatoAllegato.INVIO),
            modello.allegati.map { it.nome to it.stato })
        assertTrue(modello.messaggi.none { it.testo.startsWith("⛔") })
    }

    @Test fun aggiornamentoSoloSePiuNuovoENonSaltato() {
        server.versione(19); inChat()
        aspetta { modello.aggiornamento != null }   // all'avvio: la 19 è più nuova della 18 installata
        val m = modello
        fun offerto(v: Long) = runBlocking { server.versione(v); m.controllaAggiornamento(); m.aggiornamento != null }
        assertFalse(offerto(18)); assertTrue(offerto(19))
        m.saltaAggiornamento()
        assertFalse(offerto(19)); assertTrue(offerto(20))
    }
}
