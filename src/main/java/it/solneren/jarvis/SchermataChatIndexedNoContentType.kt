/*
 * Content-type lookup that always returns null, after reading items[index], which throws on an
 * index out of range.
 */
package it.solneren.jarvis

internal class SchermataChatIndexedNoContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
