package it.solneren.jarvis

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.ServerJarvis

/** Base dei test: il server di prova su questa macchina e MainActivity avviata come la avvia Android. */
@RunWith(RobolectricTestRunner::class)
abstract class Prova {
    @get:Rule val ui = createEmptyComposeRule()
    lateinit var server: ServerJarvis
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: Application get() = ApplicationProvider.getApplicationContext()

    // Robolectric rifà l'Application a ogni test, ma due cache statiche tengono quella del primo:
    // la fabbrica dei view model (Modello leggerebbe le sue prefs) e le radici di FileProvider.
    @Before fun staticheNuove() {
        fun campo(c: Class<*>, n: String) = c.getDeclaredField(n).apply { isAccessible = true }
        campo(AndroidViewModelFactory::class.java, "_instance").set(null, null)
        (campo(FileProvider::class.java, "sCache").get(null) as HashMap<*, *>).clear()
    }
    @Before fun server() { server = ServerJarvis(Integer.getInteger("porta", 0), System.getProperty("codice", "123456")).avvia() }
    @After fun fine() { if (::scenario.isInitialized) scenario.close(); server.ferma() }

    /** Indirizzo e permesso salvati, come dopo un collegamento riuscito. */
    fun collegato() = app.getSharedPreferences("jarvis", 0).edit().putString("indirizzo", server.indirizzo())
        .putString("permesso", server.collegaDispositivo("Android (app)")).commit()

    fun avvia(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }
    fun attivita(): MainActivity { var a: MainActivity? = null; scenario.onActivity { a = it }; return a!! }
    val modello: Modello get() = ViewModelProvider(attivita())[Modello::class.java]

    /** Aspetta la condizione facendo girare il looper principale, dove l'app riceve risposte ed eventi. */
    fun aspetta(ms: Long = 10_000, cond: () -> Boolean) = ui.waitUntil(ms) { ShadowLooper.idleMainLooper(); cond() }
    fun c_e(t: String) = ui.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun aspettaTesto(t: String) = aspetta { c_e(t) }
    /** L'intent che l'app ha avviato. */
    fun avviato(): Intent { val s = shadowOf(attivita()); aspetta { s.peekNextStartedActivity() != null }; return s.nextStartedActivity }
    fun nodo(t: String) = ui.onNodeWithText(t, substring = true)
    /** Avviata e collegata: la chat pronta, con il flusso degli eventi aperto. */
    fun inChat() { collegato(); avvia(); aspetta { modello.collegato == true && modello.statoOk && server.inAscolto() } }
}
