package it.solneren.jarvis

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FileTest : Prova() {
    val dati = "appunti di prova".toByteArray()
    /** JARVIS manda nota.txt: la scheda si mostra in chat; poi un tocco su [bottone]. */
    private fun scheda(bottone: String): String {
        inChat()
        val id = server.mandaFile("nota.txt", dati, "text/plain")
        aspettaTesto("nota.txt")
        ui.onNodeWithText(bottone).performClick()
        return id
    }
    private fun daProvider(u: Uri?) = assertEquals("content://it.solneren.jarvis.file", "${u?.scheme}://${u?.authority}")

    @Test fun apriFileDiJarvisECercaUnoSimile() {
        val id = scheda("Apri")
        val i = avviato()
        assertEquals(Intent.ACTION_VIEW, i.action); daProvider(i.data)
        assertArrayEquals(dati, File(app.cacheDir, "file-jarvis/jarvis-$id/nota.txt").readBytes())
        nodo(" Cerca un file simile").performClick()
        aspetta { modello.citazioneFile == id }
        ui.onNode(hasSetTextAction() and hasText("file simile", substring = true)).assertExists()
    }

    @Test fun downloadInterrottoSiRiprende() {
        server.tronca(true)
        val id = scheda("Apri")
        aspettaTesto("unexpected end of stream")   // la connessione è caduta a metà
        server.tronca(false)
        nodo("Apri").performClick()
        assertEquals(Intent.ACTION_VIEW, avviato().action)
        assertArrayEquals(dati, File(app.cacheDir, "file-jarvis/jarvis-$id/nota.txt").readBytes())
    }

    @Test fun salvaInDownloadJarvis() {
        val uscita = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), uscita)
        scheda("Salva")
        aspettaTesto("Salvato in Download/JARVIS: nota.txt")
        val v = shadowOf(app.contentResolver).insertStatements.last().contentValues
        assertEquals("Download/JARVIS", v.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertArrayEquals(dati, uscita.toByteArray())
    }

    @Test fun condividiFileDiJarvis() {
        scheda("Condividi")
        val i = avviato()
        assertEquals(Intent.ACTION_CHOOSER, i.action)
        val invio = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, invio.action); daProvider(invio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test fun apriAllegatoDiUnaDomandaMandata() {
        inChat()
        modello.allega(dati, "conti.txt", "text/plain")
        aspetta { modello.allegati.any { it.stato == StatoAllegato.PRONTO } }
        ui.onNode(hasSetTextAction()).performTextInput("Leggi i conti")
        ui.onNodeWithContentDescription("Invia").performClick()
        aspettaTesto("📎 conti.txt")
        File(app.cacheDir, "file-jarvis").deleteRecursively()   // senza la copia locale lo si chiede al server
        nodo("📎 conti.txt").performClick()
        assertEquals(Intent.ACTION_VIEW, avviato().action)
        assertTrue(server.ultimo("/api/apri_allegato").contains("conti.txt"))
    }

    @Test fun fileCondivisoAlServerArrivaTraGliAllegati() {
        inChat()
        server.condividi("foto.txt", dati)
        aspettaTesto("File arrivato da Condividi")
        aspettaTesto("foto.txt"); aspettaTesto("pronto")
    }
}
