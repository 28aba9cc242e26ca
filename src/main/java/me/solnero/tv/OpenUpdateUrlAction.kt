/*
 * Opens the update's APK URL through the activity and returns the activity's Boolean result.
 */
package me.solnero.tv

import me.solnero.tv.data.TvAppVersionInfo

internal class OpenUpdateUrlAction(
    private val activity: MainActivity,
    private val info: TvAppVersionInfo,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return activity.openUpdateUrl(info.apkUrl)
    }
}
