/*
 * Turns a per-item key function into a lookup by index through items[index].
 */
package it.solneren.jarvis

internal class SchermataChatItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
