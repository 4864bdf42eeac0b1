/*
 * Key function that returns null for any item, whatever that item is.
 */
package it.solneren.jarvis

internal object SchermataChatNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
