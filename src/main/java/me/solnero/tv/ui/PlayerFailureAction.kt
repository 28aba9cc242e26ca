/*
 * The two outcomes playerFailureAction returns: retry the same source, or wait for the viewer.
 */
package me.solnero.tv.ui

enum class PlayerFailureAction {
    RETRY_CURRENT_SOURCE,
    WAIT_FOR_VIEWER
}
