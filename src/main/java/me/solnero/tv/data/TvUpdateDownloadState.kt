/*
 * Holds one snapshot of an update download; by default the stage is IDLE at zero percent with no
 * message.
 */
package me.solnero.tv.data

data class TvUpdateDownloadState(
    val stage: TvUpdateStage = TvUpdateStage.IDLE,
    val progressPercent: Int = 0,
    val message: String? = null,
)
