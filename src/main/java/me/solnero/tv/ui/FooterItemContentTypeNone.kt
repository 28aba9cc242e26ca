/*
 * Content-type function that gives every item the same null type.
 */
package me.solnero.tv.ui

internal object FooterItemContentTypeNone : (String) -> Any? {
    override fun invoke(item: String): Any? = null
}
