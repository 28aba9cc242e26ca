/*
 * Immutable record of version and APK details, with a default for every field, so it can be built
 * with no arguments.
 */
package me.solnero.tv.data

data class TvAppVersionInfo(
    val platform: String = "android-tv",
    val latestVersion: String = "",
    val latestCode: Int = 1,
    val apkUrl: String = "",
    val forceUpdate: Boolean = false,
    val message: String? = null,
)
