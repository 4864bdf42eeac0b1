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
 * Contenuti composable (testi e icone) condivisi dalle schermate di Schermate.kt.
 */
internal object `ComposableSingletons$SchermateKt` {
  /**
   * Field label with an example host. It is fixed text and never reflects what the user types.
   */
  internal val `lambda$727726882`: @Composable () -> Unit = {
    Text("Indirizzo (es. jarvis.tuodominio.it)")
  }

  internal val `lambda$1063605195`: @Composable () -> Unit = {
    Text("Codice")
  }

  /**
   * The `RowScope` receiver lets this fill a button content slot, where any further children would
   * sit side by side.
   */
  internal val `lambda$_906029021`: @Composable RowScope.() -> Unit = {
    Text("Non hai il codice? Richiedilo", color = ciano)
  }

  internal val `lambda$_1509456642`: @Composable () -> Unit = {
    Text("Il tuo nome e cognome")
  }

  internal val `lambda$_1549473371`: @Composable RowScope.() -> Unit = {
    Text("Invia richiesta all'amministratore", color = ciano)
  }

  /**
   * Giving a content description means accessibility services announce this icon as a search
   * action rather than skipping it.
   */
  internal val `lambda$_2045313174`: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, "Cerca nella chat", tint = tenue)
  }

  internal val `lambda$935849255`: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreHoriz, "Menu", tint = tenue)
  }

  internal val `lambda$433944798`: @Composable () -> Unit = {
    Text("Risposte anche a voce")
  }

  internal val `lambda$_851157177`: @Composable () -> Unit = {
    Text("Dettatura del telefono")
  }

  internal val `lambda$1799861350`: @Composable () -> Unit = {
    Text("Nuova chat")
  }

  /**
   * A null content description makes accessibility services skip the icon, so any spoken meaning
   * has to come from the text beside it.
   */
  internal val `lambda$479243459`: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, null)
  }

  internal val `lambda$155912581`: @Composable () -> Unit = {
    Text("Le mie chat")
  }

  internal val `lambda$_1164705310`: @Composable () -> Unit = {
    Icon(Icons.Filled.List, null)
  }

  internal val `lambda$765750435`: @Composable () -> Unit = {
    Text("Impostazioni di JARVIS")
  }

  internal val `lambda$1062320128`: @Composable () -> Unit = {
    Icon(Icons.Filled.Settings, null)
  }

  /**
   * Both the label and the icon at 106 use `rosso`, so the disconnect entry keeps one colour
   * throughout.
   */
  internal val `lambda$_1488036188`: @Composable () -> Unit = {
    Text("Scollega questo telefono", color = rosso)
  }

  internal val `lambda$1486313217`: @Composable () -> Unit = {
    Icon(Icons.Filled.Logout, null, tint = rosso)
  }

  /**
   * SemiBold weight sets this action apart from the other `ciano` button labels in this object.
   */
  internal val `lambda$_1943266817`: @Composable RowScope.() -> Unit = {
    Text("Aggiorna", color = ciano, fontWeight = FontWeight.SemiBold)
  }

  internal val `lambda$197331006`: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Chiudi", tint = tenue)
  }

  /**
   * `Icon`'s positional arguments are image, description, modifier and tint, so `ciano` here is
   * the tint. The leading space in " Nuova" supplies the gap after the 16.dp icon without a
   * Spacer.
   */
  internal val `lambda$_338778526`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Add, null, Modifier.size(16.dp), ciano)
    Text(" Nuova", color = ciano)
  }

  /**
   * `fillMaxWidth` is needed for centring. Without it the text measures to its own width, and
   * `TextAlign.Center` would have no visible effect. The 12.sp size keeps this notice smaller than
   * message text.
   */
  internal val `lambda$_289561064`: @Composable LazyItemScope.() -> Unit = {
    Text(
      "\u23f9 Fermato: stai modificando la domanda",
      Modifier.fillMaxWidth(),
      color = ambra,
      fontSize = 12.sp,
      textAlign = TextAlign.Center
    )
  }

  internal val `lambda$_2115222783`: @Composable RowScope.() -> Unit = {
    Text("Annulla", color = ciano)
  }

  /**
   * Content description "Allega" is what screen readers announce for the attach button.
   */
  internal val `lambda$_403914865`: @Composable () -> Unit = {
    Icon(Icons.Filled.AttachFile, "Allega", tint = tenue)
  }

  /**
   * The tint is `sfondo`, passed positionally as the fourth argument, and the icon is fixed at
   * 20.dp regardless of the button's size.
   */
  internal val `lambda$978665798`: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowUpward, "Invia", Modifier.size(20.dp), sfondo)
  }

  /**
   * The icon and the text share `rosso`, so the whole button body reads as one destructive action.
   */
  internal val `lambda$382725126`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Delete, null, tint = rosso)
    Text(" Annulla", color = rosso)
  }

  internal val `lambda$_778659335`: @Composable RowScope.() -> Unit = {
    Text("Invia")
  }

  /**
   * `softWrap = false` together with `maxLines = 1` keeps "Annulla" on a single line at 15.sp. If
   * space runs out, the text is cut off rather than wrapped.
   */
  internal val `lambda$1291948375`: @Composable RowScope.() -> Unit = {
    Text("Annulla", color = ciano, fontSize = 15.sp, softWrap = false, maxLines = 1)
  }

  /**
   * The colour is an inline literal rather than one of the shared named values. Changing the
   * shared palette does not affect it.
   */
  internal val `lambda$1864204655`: @Composable RowScope.() -> Unit = {
    Text("Segnala", color = Color(0xFFFF6B6B))
  }

  internal val `lambda$361106349`: @Composable RowScope.() -> Unit = {
    Text("Annulla", color = ciano)
  }

  /**
   * White title text, independent of the shared colour values.
   */
  internal val `lambda$1298139336`: @Composable () -> Unit = {
    Text("Segnala questa risposta", color = Color.White)
  }

  internal val `lambda$_1809660072`: @Composable () -> Unit = {
    Text("Motivo (facoltativo)")
  }

  /**
   * Copy entry, pairing with the decorative icon at 178. The following text/icon pairs for message
   * actions follow the same pattern.
   */
  internal val `lambda$2004666452`: @Composable () -> Unit = {
    Text("Copia")
  }

  internal val `lambda$_297761487`: @Composable () -> Unit = {
    Icon(Icons.Filled.ContentCopy, null)
  }

  internal val `lambda$_259945731`: @Composable () -> Unit = {
    Text("Seleziona testo")
  }

  internal val `lambda$_985037670`: @Composable () -> Unit = {
    Icon(Icons.Outlined.TextFields, null)
  }

  internal val `lambda$1479665497`: @Composable () -> Unit = {
    Text("Modifica")
  }

  internal val `lambda$_202837002`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Edit, null)
  }

  internal val `lambda$1537504732`: @Composable () -> Unit = {
    Text("Inoltra")
  }

  internal val `lambda$812412793`: @Composable () -> Unit = {
    Icon(Icons.Filled.Share, null)
  }

  internal val `lambda$_960012101`: @Composable () -> Unit = {
    Text("Seleziona")
  }

  internal val `lambda$_1685104040`: @Composable () -> Unit = {
    Icon(Icons.Outlined.CheckCircle, null)
  }

  internal val `lambda$2020277442`: @Composable () -> Unit = {
    Text("Ascolta")
  }

  internal val `lambda$43079199`: @Composable () -> Unit = {
    Icon(Icons.Filled.VolumeUp, null)
  }

  internal val `lambda$837438362`: @Composable () -> Unit = {
    Text("Rispondi")
  }

  internal val `lambda$112346423`: @Composable () -> Unit = {
    Icon(Icons.Filled.Reply, null)
  }

  internal val `lambda$_477239391`: @Composable () -> Unit = {
    Text("Segnala")
  }

  internal val `lambda$1840529662`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Flag, null)
  }

  /**
   * This "Fine" limits itself to one line, while the one at 242 is SemiBold and may wrap. The two
   * are not interchangeable.
   */
  internal val `lambda$_1857780960`: @Composable RowScope.() -> Unit = {
    Text("Fine", color = ciano, maxLines = 1)
  }

  internal val `lambda$_850611363`: @Composable RowScope.() -> Unit = {
    Text("Fine", color = ciano, fontWeight = FontWeight.SemiBold)
  }

  /**
   * Duplicates the text and icon pairs at 222 to 210 as separate instances. Editing one copy
   * leaves the other unchanged.
   */
  internal val `lambda$_31978786`: @Composable () -> Unit = {
    Text("Rispondi")
  }

  internal val `lambda$_1228117087`: @Composable () -> Unit = {
    Icon(Icons.Filled.Reply, null)
  }

  internal val `lambda$_1826711723`: @Composable () -> Unit = {
    Text("Inoltra")
  }

  internal val `lambda$_264383656`: @Composable () -> Unit = {
    Icon(Icons.Filled.Share, null)
  }

  internal val `lambda$_1957437831`: @Composable () -> Unit = {
    Text("Seleziona")
  }

  internal val `lambda$541353852`: @Composable () -> Unit = {
    Icon(Icons.Outlined.CheckCircle, null)
  }

  /**
   * `maxLines = 1` on "Apri", "Salva" and "Condividi" stops the labels wrapping when buttons share
   * a narrow row.
   */
  internal val `lambda$1356381295`: @Composable RowScope.() -> Unit = {
    Text("Apri", color = ciano, maxLines = 1)
  }

  internal val `lambda$693228632`: @Composable RowScope.() -> Unit = {
    Text("Salva", color = ciano, maxLines = 1)
  }

  internal val `lambda$1138765943`: @Composable RowScope.() -> Unit = {
    Text("Condividi", color = ciano, maxLines = 1)
  }

  /**
   * As at 118, the leading space in the text separates it from the search icon.
   */
  internal val `lambda$_2057279951`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Search, null, tint = ciano)
    Text(" Cerca un file simile", color = ciano)
  }

  /**
   * Uses the same inline colour literal as 158. Each occurrence has to be changed separately.
   */
  internal val `lambda$_874975051`: @Composable RowScope.() -> Unit = {
    Text("Elimina", color = Color(0xFFFF6B6B))
  }

  internal val `lambda$2051531635`: @Composable RowScope.() -> Unit = {
    Text("Annulla", color = ciano)
  }

  /**
   * Confirmation title for deleting a chat. It sits alongside the "Elimina" and "Annulla" button
   * bodies at 287 and 291.
   */
  internal val `lambda$597099982`: @Composable () -> Unit = {
    Text("Eliminare la chat?", color = Color.White)
  }

  /**
   * Unlike 118, the symbol is part of the string rather than an `Icon`, so it scales with the text
   * style.
   */
  internal val `lambda$_35054124`: @Composable RowScope.() -> Unit = {
    Text("\uff0b Nuova", color = ciano)
  }

  /**
   * The description "Elimina" gives this outlined delete icon a spoken label, unlike the
   * decorative icons.
   */
  internal val `lambda$1418783330`: @Composable () -> Unit = {
    Icon(Icons.Outlined.DeleteOutline, "Elimina", tint = tenue)
  }

  /**
   * Button body for closing, in `ciano` like the other secondary actions.
   */
  internal val `lambda$1324048640`: @Composable RowScope.() -> Unit = {
    Text("Chiudi", color = ciano)
  }
}
