/*
 * Hides the launch loader by setting its shared visibility state to false.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class HideLaunchLoaderAction(private val launchLoaderVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        launchLoaderVisible.value = false
    }
}
