/*
 * Adapts a per-item key function into an index lookup over a fixed list.
 */
package it.solneren.jarvis

// Chiave dell'elemento della lista chat alla posizione indicata
private class ElencoChatKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
