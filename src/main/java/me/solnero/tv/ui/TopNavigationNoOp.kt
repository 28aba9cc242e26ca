/*
 * Does nothing when called, for places that need a no-argument callback.
 */
package me.solnero.tv.ui

internal object TopNavigationNoOp : () -> Unit {
    override fun invoke() = Unit
}
