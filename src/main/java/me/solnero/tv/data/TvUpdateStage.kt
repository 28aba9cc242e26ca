/*
 * Lists the stages a TvUpdateDownloadState can report, including the PERMISSION_REQUIRED and ERROR
 * outcomes.
 */
package me.solnero.tv.data

enum class TvUpdateStage {
    IDLE, DOWNLOADING, READY_TO_INSTALL, PERMISSION_REQUIRED, INSTALLER_OPENED, ERROR
}
