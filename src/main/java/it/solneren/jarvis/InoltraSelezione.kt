/*
 * Runs one forwarding pass as a suspend call: it reads the chosen text and files from Modello,
 * stops early if the selection was closed meanwhile, and always resets preparo afterwards.
 */
package it.solneren.jarvis

// Prepara i file selezionati e li condivide insieme al testo scelto; avvisa se alcuni file non sono più
// disponibili e chiude la selezione. Avviata da BarraSelezione.
internal class InoltraSelezione(val quantiFile: Int, val modello: Modello, val context: android.content.Context,
    val preparo: androidx.compose.runtime.MutableState<Boolean>) {
    suspend fun inoltra() {
        try {
            if (quantiFile > 0) modello.sotto = "Preparo i file…"
            val testo = modello.testoScelto()
            val file = modello.fileScelti()
            if (!modello.selezione) return          // la selezione è stata chiusa nel frattempo
            // Fewer files than quantiFile means fileScelti returned only part of them; for
            // example, asking for 3 and getting 2 shows the warning.
            modello.sotto = if (file.size < quantiFile) "Alcuni file non sono più disponibili." else ""
            if (file.isEmpty() && testo.isBlank()) { modello.sotto = "Niente da inoltrare."; return }
            condividi(context, file, testo)
            modello.fineSelezione()
        } finally {
            preparo.value = false
            // The progress message is cleared only if still shown, so any message set above is
            // kept.
            if (modello.sotto == "Preparo i file…") modello.sotto = ""
        }
    }
}
