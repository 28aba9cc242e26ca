/*
 * Stateless rules for playback errors: whether to retry or wait, a message naming the server, and
 * whether a resume prompt applies.
 */
package me.solnero.tv.ui

import androidx.media3.common.PlaybackException

fun playerFailureAction(errorCode: Int, retryCount: Int): PlayerFailureAction {
    // Two or more earlier retries always hand control to the viewer, so only retryCount 0 and 1
    // can retry.
    if (retryCount >= MaxCurrentSourceRetries) return PlayerFailureAction.WAIT_FOR_VIEWER
    return when (errorCode) {
        // Only connection failures, timeouts and unspecified I/O errors count as retryable.
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        -> PlayerFailureAction.RETRY_CURRENT_SOURCE

        else -> PlayerFailureAction.WAIT_FOR_VIEWER
    }
}

fun playerFailureMessage(serverName: String, errorCode: Int): String {
    // Container or manifest parsing errors get one phrasing, and every other code gets the other.
    val failureKind = if (errorCode in setOf(
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
        )
    ) {
        "trả về dữ liệu video mà app không đọc được"
    } else {
        "đang gặp lỗi hoặc kết nối quá chậm"
    }
    return "Máy chủ $serverName $failureKind. App không tự động đổi sang máy chủ khác."
}

fun shouldOfferResumePrompt(positionMs: Long, durationMs: Long): Boolean {
    if (positionMs < 5_000) return false
    // A duration of zero or less skips the ratio check and always prompts.
    if (durationMs <= 0) return true
    // Prompts only below 96% watched: 57,600 of 60,000 ms gives 0.96, so no prompt.
    return positionMs.toDouble() / durationMs < 0.96
}
