/*
 * Draws one search result row in a lazy list, finding the entry by its index in items. Tapping the
 * row opens that chat, calls chiudi and then searches parola in it, the same order ApriChatECerca
 * uses. The title is tinted ciano when the result belongs to the active chat.
 */
package it.solneren.jarvis

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Una voce: titolo (ellipsis) + data + frammento col termine evidenziato.
class ElencoChatVoce(val items: List<RisultatoChat>, val modello: Modello, val chiudi: () -> Unit, val cercaNellaChat: (String) -> Unit, val parola: String) {
    @Composable
    fun LazyItemScope.Voce(idx: Int) {
        val c = items[idx]
        Column(
            Modifier.fillMaxWidth().clickable(onClick = ApriChatECerca(modello, c, chiudi, cercaNellaChat, parola))
                .padding(horizontal = 18.dp, vertical = 10.dp)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(c.titolo, color = if (c.id == modello.chatAttiva) ciano else Color.White, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The time is shown only when ora has at least 16 characters, since substring(11,
                // 16) would throw otherwise. Characters 8–9, then 5–6, then 11–15 are rearranged
                // into a short day/month time label.
                if (c.ora.length >= 16) Text(c.ora.substring(8, 10) + "/" + c.ora.substring(5, 7) + " " + c.ora.substring(11, 16),
                    color = tenue, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
            }
            // A blank fragment draws nothing. Otherwise the text from evidenzia is shown in at
            // most three lines, ending with an ellipsis.
            if (c.frammento.isNotBlank()) Text(evidenzia(c.frammento, parola), color = Color(0xFFC9D6E3),
                fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
