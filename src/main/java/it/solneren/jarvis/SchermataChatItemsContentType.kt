/*
 * Turns a per-item content-type function into a lookup by index, using the same lookup as the key
 * adapter.
 */
package it.solneren.jarvis

internal class SchermataChatItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
