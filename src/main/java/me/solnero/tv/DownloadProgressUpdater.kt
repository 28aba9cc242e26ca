/*
 * Serves as a percent callback that publishes a DOWNLOADING state to the view model on every call.
 */
package me.solnero.tv

import me.solnero.tv.data.TvUpdateDownloadState
import me.solnero.tv.data.TvUpdateStage

class DownloadProgressUpdater(
    private val model: TvViewModel
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        model.mutableUpdateDownloadState.value = TvUpdateDownloadState(
            TvUpdateStage.DOWNLOADING,
            percent,
            if (percent > 0) {
                "Đã tải $percent%"
            } else {
                "Đang kết nối máy chủ tải…"
            }
        )
    }
}
