/*
 * Accepts a Long and ignores it, as a single shared instance.
 */
package me.solnero.tv.ui

/**
 * No-op callback used by `focusDetailLazyRowItem(...)`.
 */
internal object FocusRetryFrameNoOp : (Long) -> Unit {
    override fun invoke(value: Long) {}
}
