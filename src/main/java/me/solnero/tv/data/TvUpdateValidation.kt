/*
 * Checks a downloaded update's package and version against the installed app, returning an error
 * message, or null when installing may proceed.
 */
package me.solnero.tv.data

fun updateValidationError(
    applicationId: String,
    currentVersionCode: Long,
    downloadedPackageName: String,
    downloadedVersionCode: Long,
    expectedVersionCode: Long,
): String? =
    when {
        downloadedPackageName != applicationId -> "APK tải xuống không phải ứng dụng Đảo Phim TV."
        // The version must beat the installed one and reach the expected one; for example current
        // 5, expected 7 and downloaded 6 is rejected.
        downloadedVersionCode > currentVersionCode && downloadedVersionCode >= expectedVersionCode -> null
        else -> "APK tải xuống không có versionCode mới hơn bản đang cài."
    }
