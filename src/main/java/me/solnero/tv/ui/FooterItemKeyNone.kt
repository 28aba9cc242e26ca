package me.solnero.tv.ui

/**
 * Gives every footer item a null key or content type.
 */
internal object FooterItemKeyNone : (String) -> Any? {
    override fun invoke(item: String): Any? = null
}
