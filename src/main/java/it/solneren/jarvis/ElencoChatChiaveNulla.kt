/*
 * Function object that ignores its argument and always returns null.
 */
package it.solneren.jarvis

object ElencoChatChiaveNulla : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = null
}
