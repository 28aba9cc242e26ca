/*
 * A (Boolean) -> Unit callback that ignores its argument and does nothing.
 */
package me.solnero.tv.ui

internal object MovieCardNoOpCallback : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") value: Boolean) {}
}
