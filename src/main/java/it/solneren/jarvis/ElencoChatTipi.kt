/*
 * Maps a list index to contentType(items[i]), as ElencoChatChiavi does for keys.
 */
package it.solneren.jarvis

class ElencoChatTipi(private val contentType: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
