/*
 * Click action that opens chat c by id, then calls chiudi.
 */
package it.solneren.jarvis

internal class ApriChatEChiudi(val modello: Modello, val c: ChatInfo, val chiudi: () -> Unit) : () -> Unit {
    override fun invoke() {
        modello.apriChat(c.id)
        chiudi()
    }
}
