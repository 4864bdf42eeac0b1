/*
 * Key function that returns null for any item, whatever that item is.
 */
package it.solneren.jarvis

private object SchermataChatNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
