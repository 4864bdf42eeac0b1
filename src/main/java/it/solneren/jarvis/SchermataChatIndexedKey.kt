/*
 * Adapts an index-and-item key function into a lookup that takes only an index.
 */
package it.solneren.jarvis

internal class SchermataChatIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
