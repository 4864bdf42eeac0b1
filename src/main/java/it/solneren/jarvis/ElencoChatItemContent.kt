/*
 * Draws one row of the chat list: the title, the last-update stamp with a question count, and a
 * delete button. The row tap and the delete tap each get their own handler object. Both handlers
 * are remembered, so recomposition reuses them. The delete handler gets the daEliminare state,
 * which this row shares with whoever created it.
 */
package it.solneren.jarvis

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ElencoChatItemContent(
    private val items: List<ChatInfo>,
    private val modello: Modello,
    private val chiudi: () -> Unit,
    private val daEliminare: MutableState<ChatInfo?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, otherwise the lookup throws.
        val info = items[index]
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = remember(modello, info, chiudi) {
                    ApriChatEChiudi(modello, info, chiudi)
                })
                .padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start

            ) {
                // Cyan marks the chat whose id matches modello.chatAttiva; all others stay white.
                Text(text = info.titolo, color = if (info.id == modello.chatAttiva) ciano else Color.White, maxLines = 1)
                // Da "aaaa-mm-gg hh:mm..." a "gg/mm hh:mm · N domande"
                Text(
                    text = if (info.aggiornata.length >= 16) "${info.aggiornata.substring(8, 10)}/${info.aggiornata.substring(5, 7)} ${info.aggiornata.substring(11, 16)} · ${(info.messaggi + 1) / 2} domande" else info.aggiornata,
                    color = tenue,
                    fontSize = 12.sp
                )
            }
            IconButton(
                onClick = remember(info) { SegnaDaEliminare(info, daEliminare) }
            ) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }

        }
    }
}
