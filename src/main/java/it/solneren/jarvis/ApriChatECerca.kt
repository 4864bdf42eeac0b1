/*
 * Usable as a no-argument click action; chiudi runs after opening the chat and before searching
 * it.
 */
package it.solneren.jarvis

// Apre la chat trovata in ricerca e cerca in essa la stessa parola.
internal class ApriChatECerca(val modello: Modello, val chat: RisultatoChat, val chiudi: () -> Unit,
    val cercaNellaChat: (String) -> Unit, val parola: String) : () -> Unit {
    override fun invoke() {
        modello.apriChat(chat.id)
        chiudi()
        cercaNellaChat(parola)
    }
}
