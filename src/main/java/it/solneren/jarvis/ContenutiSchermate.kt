/*
 * Holds reusable composable slot contents for the chat screens: field labels, menu item texts,
 * leading icons and button bodies. Each one is a val, so callers get the same lambda instance
 * every time instead of building a new one. Plain `() -> Unit` slots carry labels and icons,
 * `RowScope` receivers lay out button contents in a row, and a `LazyItemScope` receiver fits
 * inside a lazy list item. Colours come from this package's values `ciano`, `tenue`, `rosso`,
 * `ambra` and `sfondo`. The object holds no mutable state and needs no call order.
 */
package it.solneren.jarvis

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Contenuti composable (testi e icone) condivisi dalle schermate.
 */
internal object ContenutiSchermate {
  /**
   * Field label with an example host. It is fixed text and never reflects what the user types.
   */
  internal val etichettaIndirizzo: @Composable () -> Unit = {
    Text("Indirizzo (es. jarvis.tuodominio.it)")
  }

  internal val etichettaCodice: @Composable () -> Unit = {
    Text("Codice")
  }

  /**
   * The `RowScope` receiver lets this fill a button content slot, where any further children would
   * sit side by side.
   */
  internal val bottoneRichiediCodice: @Composable RowScope.() -> Unit = {
    Text("Non hai il codice? Richiedilo", color = ciano)
  }

  internal val etichettaNome: @Composable () -> Unit = {
    Text("Il tuo nome e cognome")
  }

  internal val bottoneInviaRichiesta: @Composable RowScope.() -> Unit = {
    Text("Invia richiesta all'amministratore", color = ciano)
  }

  /**
   * Giving a content description means accessibility services announce this icon as a search
   * action rather than skipping it.
   */
  internal val iconaCerca: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, "Cerca nella chat", tint = tenue)
  }

  internal val iconaMenu: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreHoriz, "Menu", tint = tenue)
  }

  internal val menuRisposteAVoce: @Composable () -> Unit = {
    Text("Risposte anche a voce")
  }

  internal val menuDettatura: @Composable () -> Unit = {
    Text("Dettatura del telefono")
  }

  internal val menuNuovaChat: @Composable () -> Unit = {
    Text("Nuova chat")
  }

  /**
   * A null content description makes accessibility services skip the icon, so any spoken meaning
   * has to come from the text beside it.
   */
  internal val iconaNuovaChat: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, null)
  }

  internal val menuLeMieChat: @Composable () -> Unit = {
    Text("Le mie chat")
  }

  internal val iconaLeMieChat: @Composable () -> Unit = {
    Icon(Icons.Filled.List, null)
  }

  internal val menuImpostazioni: @Composable () -> Unit = {
    Text("Impostazioni di JARVIS")
  }

  internal val iconaImpostazioni: @Composable () -> Unit = {
    Icon(Icons.Filled.Settings, null)
  }

  /**
   * Both the label and `iconaScollega` use `rosso`, so the disconnect entry keeps one colour
   * throughout.
   */
  internal val menuScollega: @Composable () -> Unit = {
    Text("Scollega questo telefono", color = rosso)
  }

  internal val iconaScollega: @Composable () -> Unit = {
    Icon(Icons.Filled.Logout, null, tint = rosso)
  }

  /**
   * SemiBold weight sets this action apart from the other `ciano` button labels in this object.
   */
  internal val bottoneAggiorna: @Composable RowScope.() -> Unit = {
    Text("Aggiorna", color = ciano, fontWeight = FontWeight.SemiBold)
  }

  internal val iconaChiudi: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Chiudi", tint = tenue)
  }

  /**
   * `Icon`'s positional arguments are image, description, modifier and tint, so `ciano` here is
   * the tint. The leading space in " Nuova" supplies the gap after the 16.dp icon without a
   * Spacer.
   */
  internal val bottoneNuova: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Add, null, Modifier.size(16.dp), ciano)
    Text(" Nuova", color = ciano)
  }

  /**
   * `fillMaxWidth` is needed for centring. Without it the text measures to its own width, and
   * `TextAlign.Center` would have no visible effect. The 12.sp size keeps this notice smaller than
   * message text.
   */
  internal val avvisoModifica: @Composable LazyItemScope.() -> Unit = {
    Text(
      "\u23f9 Fermato: stai modificando la domanda",
      Modifier.fillMaxWidth(),
      color = ambra,
      fontSize = 12.sp,
      textAlign = TextAlign.Center
    )
  }

  internal val bottoneAnnullaModifica: @Composable RowScope.() -> Unit = {
    Text("Annulla", color = ciano)
  }

  /**
   * Content description "Allega" is what screen readers announce for the attach button.
   */
  internal val iconaAllega: @Composable () -> Unit = {
    Icon(Icons.Filled.AttachFile, "Allega", tint = tenue)
  }

  /**
   * The tint is `sfondo`, passed positionally as the fourth argument, and the icon is fixed at
   * 20.dp regardless of the button's size.
   */
  internal val iconaInvia: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowUpward, "Invia", Modifier.size(20.dp), sfondo)
  }

  /**
   * The icon and the text share `rosso`, so the whole button body reads as one destructive action.
   */
  internal val bottoneAnnullaVocale: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Delete, null, tint = rosso)
    Text(" Annulla", color = rosso)
  }

  internal val bottoneInviaVocale: @Composable RowScope.() -> Unit = {
    Text("Invia")
  }

  /**
   * `softWrap = false` together with `maxLines = 1` keeps "Annulla" on a single line at 15.sp. If
   * space runs out, the text is cut off rather than wrapped.
   */
  internal val bottoneAnnullaSuUnaRiga: @Composable RowScope.() -> Unit = {
    Text("Annulla", color = ciano, fontSize = 15.sp, softWrap = false, maxLines = 1)
  }

  /**
   * The colour is an inline literal rather than one of the shared named values. Changing the
   * shared palette does not affect it.
   */
  internal val bottoneSegnala: @Composable RowScope.() -> Unit = {
    Text("Segnala", color = Color(0xFFFF6B6B))
  }

  internal val bottoneAnnullaSegnala: @Composable RowScope.() -> Unit = {
    Text("Annulla", color = ciano)
  }

  /**
   * White title text, independent of the shared colour values.
   */
  internal val titoloSegnala: @Composable () -> Unit = {
    Text("Segnala questa risposta", color = Color.White)
  }

  internal val etichettaMotivo: @Composable () -> Unit = {
    Text("Motivo (facoltativo)")
  }

  /**
   * Copy entry, pairing with the decorative `iconaCopia`. The following text/icon pairs for message
   * actions follow the same pattern.
   */
  internal val menuCopia: @Composable () -> Unit = {
    Text("Copia")
  }

  internal val iconaCopia: @Composable () -> Unit = {
    Icon(Icons.Filled.ContentCopy, null)
  }

  internal val menuSelezionaTesto: @Composable () -> Unit = {
    Text("Seleziona testo")
  }

  internal val iconaSelezionaTesto: @Composable () -> Unit = {
    Icon(Icons.Outlined.TextFields, null)
  }

  internal val menuModifica: @Composable () -> Unit = {
    Text("Modifica")
  }

  internal val iconaModifica: @Composable () -> Unit = {
    Icon(Icons.Outlined.Edit, null)
  }

  internal val menuInoltra: @Composable () -> Unit = {
    Text("Inoltra")
  }

  internal val iconaInoltra: @Composable () -> Unit = {
    Icon(Icons.Filled.Share, null)
  }

  internal val menuSeleziona: @Composable () -> Unit = {
    Text("Seleziona")
  }

  internal val iconaSeleziona: @Composable () -> Unit = {
    Icon(Icons.Outlined.CheckCircle, null)
  }

  internal val menuAscolta: @Composable () -> Unit = {
    Text("Ascolta")
  }

  internal val iconaAscolta: @Composable () -> Unit = {
    Icon(Icons.Filled.VolumeUp, null)
  }

  internal val menuRispondi: @Composable () -> Unit = {
    Text("Rispondi")
  }

  internal val iconaRispondi: @Composable () -> Unit = {
    Icon(Icons.Filled.Reply, null)
  }

  internal val menuSegnala: @Composable () -> Unit = {
    Text("Segnala")
  }

  internal val iconaSegnala: @Composable () -> Unit = {
    Icon(Icons.Outlined.Flag, null)
  }

  /**
   * This "Fine" keeps to one line, while `bottoneFineTesto` is SemiBold and may wrap. The two
   * are not interchangeable.
   */
  internal val bottoneFineSelezione: @Composable RowScope.() -> Unit = {
    Text("Fine", color = ciano, maxLines = 1)
  }

  internal val bottoneFineTesto: @Composable RowScope.() -> Unit = {
    Text("Fine", color = ciano, fontWeight = FontWeight.SemiBold)
  }

  /**
   * Copies of `menuRispondi`, `menuInoltra` and `menuSeleziona` with their icons. Editing one copy
   * leaves the other unchanged.
   */
  internal val menuRispondiFile: @Composable () -> Unit = {
    Text("Rispondi")
  }

  internal val iconaRispondiFile: @Composable () -> Unit = {
    Icon(Icons.Filled.Reply, null)
  }

  internal val menuInoltraFile: @Composable () -> Unit = {
    Text("Inoltra")
  }

  internal val iconaInoltraFile: @Composable () -> Unit = {
    Icon(Icons.Filled.Share, null)
  }

  internal val menuSelezionaFile: @Composable () -> Unit = {
    Text("Seleziona")
  }

  internal val iconaSelezionaFile: @Composable () -> Unit = {
    Icon(Icons.Outlined.CheckCircle, null)
  }

  /**
   * `maxLines = 1` on "Apri", "Salva" and "Condividi" stops the labels wrapping when buttons share
   * a narrow row.
   */
  internal val bottoneApri: @Composable RowScope.() -> Unit = {
    Text("Apri", color = ciano, maxLines = 1)
  }

  internal val bottoneSalva: @Composable RowScope.() -> Unit = {
    Text("Salva", color = ciano, maxLines = 1)
  }

  internal val bottoneCondividi: @Composable RowScope.() -> Unit = {
    Text("Condividi", color = ciano, maxLines = 1)
  }

  /**
   * As in `bottoneNuova`, the leading space in the text separates it from the search icon.
   */
  internal val bottoneCercaSimile: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Search, null, tint = ciano)
    Text(" Cerca un file simile", color = ciano)
  }

  /**
   * Same inline colour literal as `bottoneSegnala`. Each occurrence has to be changed separately.
   */
  internal val bottoneElimina: @Composable RowScope.() -> Unit = {
    Text("Elimina", color = Color(0xFFFF6B6B))
  }

  internal val bottoneAnnullaElimina: @Composable RowScope.() -> Unit = {
    Text("Annulla", color = ciano)
  }

  /**
   * Confirmation title for deleting a chat. It sits alongside the "Elimina" and "Annulla" button
   * bodies `bottoneElimina` and `bottoneAnnullaElimina`.
   */
  internal val titoloElimina: @Composable () -> Unit = {
    Text("Eliminare la chat?", color = Color.White)
  }

  /**
   * Unlike `bottoneNuova`, the symbol is in the string, not an `Icon`, so it scales with the text
   * style.
   */
  internal val bottonePrimaChat: @Composable RowScope.() -> Unit = {
    Text("\uff0b Nuova", color = ciano)
  }

  /**
   * The description "Elimina" gives this outlined delete icon a spoken label, unlike the
   * decorative icons.
   */
  internal val iconaTogliAllegato: @Composable () -> Unit = {
    Icon(Icons.Outlined.DeleteOutline, "Elimina", tint = tenue)
  }

  /**
   * Button body for closing, in `ciano` like the other secondary actions.
   */
  internal val bottoneChiudi: @Composable RowScope.() -> Unit = {
    Text("Chiudi", color = ciano)
  }
}
