/*
 * Supplies a shared no-argument callback that does nothing when invoked.
 */
package me.solnero.tv.ui

private object PlayerScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
