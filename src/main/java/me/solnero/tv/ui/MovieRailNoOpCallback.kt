/*
 * A (Boolean) -> Unit callback that ignores its value; calling it does nothing.
 */
package me.solnero.tv.ui

internal object MovieRailNoOpCallback : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") value: Boolean) {}
}
