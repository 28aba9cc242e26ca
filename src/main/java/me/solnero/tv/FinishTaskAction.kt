/*
 * Finishes the given activity and removes its whole task via finishAndRemoveTask.
 */
package me.solnero.tv

internal class FinishTaskAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.finishAndRemoveTask()
}
