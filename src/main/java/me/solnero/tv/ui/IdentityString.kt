/*
 * Returns its string argument unchanged, usable as a key function.
 */
package me.solnero.tv.ui

internal object IdentityString : (String) -> String {
    override fun invoke(value: String): String = value
}
