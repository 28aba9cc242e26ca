/*
 * A do-nothing () -> Unit callback; invoking it has no effect.
 */
package me.solnero.tv.ui

private object FullMessageAction : () -> Unit {
    override fun invoke() = Unit
}
