/*
 * Copies a loading flag into Compose state. Starting a new load also clears any earlier error
 * message, while finishing a load leaves the error as it is.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableState

private class EmbeddedPlaybackLoadingListener(
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(isLoading: Boolean) {
        loadingState.value = isLoading
        if (isLoading) errorState.value = null
    }
}
