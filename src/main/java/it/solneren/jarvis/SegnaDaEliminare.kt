/*
 * Click action that only stores c in daEliminare; it deletes nothing itself.
 */
package it.solneren.jarvis

import androidx.compose.runtime.MutableState

internal class SegnaDaEliminare(val c: ChatInfo, val daEliminare: MutableState<ChatInfo?>) : () -> Unit {
    override fun invoke() {
        daEliminare.value = c
    }
}
