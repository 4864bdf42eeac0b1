/*
 * Turns a per-item content-type function into an index-based lookup; indices outside items throw.
 */
package it.solneren.jarvis

// Tipo di contenuto dell'elemento della lista chat alla posizione indicata
private class ElencoChatContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
