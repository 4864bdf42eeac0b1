/*
 * Maps a list index to key(items[i]); an index outside items throws.
 */
package it.solneren.jarvis

class ElencoChatChiavi(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
