/*
 * The app's root composable: the colours of the screens, then one of the waiting, blocked,
 * pairing and chat screens, chosen from Modello's collegato and bloccato.
 */
package it.solneren.jarvis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import it.solneren.jarvis.ContenutiSchermate as S

/**
 * Shared package-level colour: the theme's primary, the spinners, the background of searched words
 * and the colour of a successful outcome all use it.
 */
val ciano = Color(0xFF4FD1E6)
val tenue = Color(0xFF8A9BB0)
val rosso = Color(0xFFE5534B)
val ambra = Color(0xFFFFB74D)
/**
 * Background of the theme and of every full screen; evidenzia also uses it as the text colour of
 * the current match, drawn over ambra.
 */
val sfondo = Color(0xFF0B1118)

@Composable
fun AppJarvis(modello: Modello, onChiediMicrofono: () -> Unit) {
    // The surface colour is a literal that Bolla repeats for other people's bubbles and the
    // attachment cards, so changing it here leaves those unchanged.
    MaterialTheme(colorScheme = darkColorScheme(primary = ciano, background = sfondo, surface = Color(0xFF17202B))) {
        Surface(Modifier.fillMaxSize(), color = sfondo, contentColor = Color.White) {
            Box(Modifier.safeDrawingPadding()) {
                // Branch order matters: bloccato wins even when collegato is still null or already
                // true. A collegato of null means the state is not known yet, false leads to
                // pairing, and true falls through to the chat.
                when {
                    // A null message becomes an empty notice instead of a crash.
                    modello.bloccato -> Avviso(ErroreApi.Bloccato.message.orEmpty())
                    modello.collegato == null -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = ciano)
                        // The status text from the model, shown under the spinner while collegato
                        // is still null.
                        Text(modello.sotto, color = tenue, modifier = Modifier.padding(16.dp))
                    }
                    modello.collegato == false -> SchermataCollega(modello)
                    else -> SchermataChat(modello, onChiediMicrofono)
                }
            }
        }
    }
}

@Composable
private fun Avviso(testo: String) = Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
    Text(testo, color = ambra, textAlign = TextAlign.Center)
}

// Collegamento col codice, oppure richiesta del codice all'amministratore.
@Composable
private fun SchermataCollega(modello: Modello) {
    // Bound to this composable: a collega or richiediCodice call still running is cancelled when
    // the pairing screen leaves composition.
    val ambito = rememberCoroutineScope()
    var indirizzo by remember { mutableStateOf(modello.api.indirizzo?.removePrefix("https://").orEmpty()) }
    var codice by remember { mutableStateOf("") }
    var nome by remember { mutableStateOf("") }
    // Once true, the code field and the Collega button are replaced by the name field and the
    // request button. Nothing on this screen sets it back to false.
    var richiesta by remember { mutableStateOf(false) }
    var esito by remember { mutableStateOf<String?>(null) }
    // Disables the active button from the tap until the suspend call returns, so a second tap
    // cannot start a parallel request.
    var lavora by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Text("JARVIS", color = ciano, style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(indirizzo, { indirizzo = it }, Modifier.fillMaxWidth(), label = S.etichettaIndirizzo,
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        if (!richiesta) {
            OutlinedTextField(codice, { codice = it }, Modifier.fillMaxWidth(), label = S.etichettaCodice, singleLine = true)
            // lavora is set before launch so the button is disabled at once; the string returned
            // by collega becomes the outcome shown below.
            Button({ lavora = true; ambito.launch { esito = modello.collega(codice, indirizzo); lavora = false } },
                Modifier.fillMaxWidth(), enabled = !lavora) { Text("Collega") }
            // The old outcome is cleared so the result of a pairing attempt does not appear under
            // the request form.
            TextButton({ richiesta = true; esito = null }, content = S.bottoneRichiediCodice)
        } else {
            OutlinedTextField(nome, { nome = it }, Modifier.fillMaxWidth(), label = S.etichettaNome, singleLine = true)
            TextButton({ lavora = true; ambito.launch { esito = modello.richiediCodice(nome, indirizzo); lavora = false } },
                enabled = !lavora, content = S.bottoneInviaRichiesta)
        }
        // Colour comes from the first character: a text starting with "✅" is shown in ciano, and
        // any other text, errors included, in rosso.
        esito?.let { Text(it, color = if (it.startsWith("✅")) ciano else rosso) }
    }
}
