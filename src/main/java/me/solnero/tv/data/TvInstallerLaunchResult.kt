/*
 * Tells apart a missing permission from other failures when launching the installer.
 */
package me.solnero.tv.data

enum class TvInstallerLaunchResult {
    STARTED,
    PERMISSION_REQUIRED,
    FAILED,
}
