/*
 * Supplies a content-type function that ignores its item argument entirely.
 */
package it.solneren.jarvis

// Tipo di contenuto predefinito per gli elementi della lista chat: sempre null
private object ElencoChatDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
