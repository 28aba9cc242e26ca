/*
 * Downloads, checks and installs an update APK through the system DownloadManager. download
 * resolves the update URL, clears old update files, queues the request, then polls it every 500 ms
 * and reports percent progress until it succeeds, fails or is cancelled. On success the file must
 * pass validateDownloadedApk before it is returned. The caller then passes that file to
 * launchInstaller, which either opens the unknown-sources settings screen or hands the APK to the
 * system installer through a FileProvider URI. Every update file sits in the app's external
 * Downloads folder, named by version code through updateFile.
 */
package me.solnero.tv.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import me.solnero.tv.BuildConfig

class TvAppUpdateManager(context: Context) {
    private val appContext = context.applicationContext
    private val downloadManager = appContext.getSystemService(DownloadManager::class.java)

    /**
     * A version code always maps to the same path, so download and launchInstaller agree on where
     * the file is. Throws when no external files directory is available.
     */
    fun updateFile(versionCode: Int): File {
        val downloadsDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: error("TV không có thư mục tải xuống khả dụng.")
        return File(downloadsDir, "solnero-tv-update-$versionCode.apk")
    }

    suspend fun download(
        info: TvAppVersionInfo,
        onProgress: (Int) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // A null URL aborts with IllegalArgumentException before anything is deleted or queued.
        val url = requireNotNull(resolveUpdateUrl(info.apkUrl)) { "Liên kết cập nhật phải sử dụng HTTPS." }
        val target = updateFile(info.latestCode)
        // Remove leftover update files from earlier versions before downloading.
        target.parentFile?.listFiles()?.forEach { old ->
            if (old.name.startsWith("solnero-tv-update-") && old != target) old.delete()
        }
        // Deletes any stale or partial file with the same name, so the download is written fresh
        // to exactly this name.
        target.delete()
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("Đảo Phim TV ${info.latestVersion}")
            .setDescription("Đang tải bản cập nhật…")
            .setMimeType(APK_MIME_TYPE)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, target.name)
        // This id is used both for polling and for removing the download on cancellation.
        val downloadId = downloadManager!!.enqueue(request)
        try {
            // The loop ends only when the coroutine is no longer active; the throw after it then
            // goes through the same cleanup as any other cancellation.
            while (coroutineContext.isActive) {
                val current = query(downloadId)
                // Progress is reported on every poll, including the last one, and the callback
                // runs on the IO dispatcher.
                onProgress(current.progressPercent)
                when (current.status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // An APK that fails validation surfaces as IllegalArgumentException
                        // instead of a returned file.
                        validateDownloadedApk(target, info.latestCode)
                        return@withContext target
                    }
                    // Throws IllegalStateException with a message chosen from the DownloadManager
                    // reason code.
                    DownloadManager.STATUS_FAILED -> error(downloadFailureMessage(current.reason))
                    else -> delay(500)
                }
            }
            throw CancellationException("Tải cập nhật đã bị hủy.")
        } catch (cause: CancellationException) {
            downloadManager!!.remove(downloadId)
            target.delete()
            throw cause
        }
    }

    /**
     * Resolves against the current DomainConfigRepository config with cleartext disallowed, which
     * matches the HTTPS message in download.
     */
    fun resolveUpdateUrl(value: String): String? =
        resolveAppUpdateUrl(value, DomainConfigRepository.current, false)

    /**
     * The file must be a non-empty regular file that the package manager can parse as an APK.
     * updateValidationError then checks its package name and version code, and any message it
     * returns is thrown as IllegalArgumentException.
     */
    fun validateDownloadedApk(file: File, expectedVersionCode: Int) {
        require(file.isFile && file.length() > 0L) { "File cập nhật tải xuống bị trống." }
        val remotePackage = appContext.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            ?: error("Không đọc được APK cập nhật.")
        updateValidationError(
            "me.solnero.tv",
            BuildConfig.VERSION_CODE.toLong(),
            remotePackage.packageName,
            PackageInfoCompat.getLongVersionCode(remotePackage),
            expectedVersionCode.toLong(),
        )?.let { throw IllegalArgumentException(it) }
    }

    /**
     * Returns FAILED when the file is missing or no activity starts, PERMISSION_REQUIRED after
     * opening the install-permission screen on Android 8.0+, and STARTED once the installer intent
     * launches.
     */
    fun launchInstaller(file: File): TvInstallerLaunchResult {
        if (!file.isFile) return TvInstallerLaunchResult.FAILED
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !appContext.packageManager.canRequestPackageInstalls()
        ) {
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${appContext.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // runCatching turns any startActivity exception, such as a missing settings activity,
            // into FAILED.
            return runCatching {
                appContext.startActivity(settings)
                TvInstallerLaunchResult.PERMISSION_REQUIRED
            }.getOrElse { TvInstallerLaunchResult.FAILED }
        }
        // The authority must match this app's declared FileProvider, and the file must lie inside
        // its configured paths, or this call throws.
        val uri = FileProvider.getUriForFile(
            appContext,
            "me.solnero.tv.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            // The read grant lets the installer open the content URI. NEW_TASK is required because
            // the activity starts from the application context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return runCatching {
            appContext.startActivity(intent)
            TvInstallerLaunchResult.STARTED
        }.getOrElse { TvInstallerLaunchResult.FAILED }
    }

    /**
     * Reads the single row for this id and closes the cursor. A missing row means the download no
     * longer exists, so it throws.
     */
    private fun query(downloadId: Long): DownloadSnapshot =
        downloadManager!!.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (!cursor.moveToFirst()) error("Không tìm thấy tiến trình tải cập nhật.")
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
            val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // The percentage is truncated: 512 of 2048 bytes gives 25. An unknown total (0 or
            // less) gives 0, and the result is capped at 100.
            DownloadSnapshot(status, reason, if (total > 0L) ((downloaded * 100L) / total).toInt().coerceIn(0, 100) else 0)
        }

    /**
     * Maps DownloadManager error reasons to user-facing messages. Unmatched codes keep the numeric
     * reason in the text.
     */
    private fun downloadFailureMessage(reason: Int): String = when (reason) {
        DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
        DownloadManager.ERROR_HTTP_DATA_ERROR -> "Máy chủ từ chối tải APK cập nhật."
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "TV không đủ dung lượng để tải cập nhật."
        DownloadManager.ERROR_CANNOT_RESUME -> "Kết nối tải cập nhật bị gián đoạn."
        else -> "Không tải được APK cập nhật (mã lỗi $reason)."
    }

    private data class DownloadSnapshot(val status: Int, val reason: Int, val progressPercent: Int)

    private companion object {
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}

/**
 * Wraps the web and API base URLs in a RuntimeDomainConfig, using the API base for the other two
 * fields, and passes it to resolveAppUpdateUrl.
 */
internal fun resolveTvUpdateUrl(
    value: String,
    webBaseUrl: String,
    apiBaseUrl: String,
    allowCleartext: Boolean,
): String? = resolveAppUpdateUrl(
    value,
    RuntimeDomainConfig(
        webBaseUrl = webBaseUrl,
        apiBaseUrl = apiBaseUrl,
        uploadBaseUrl = apiBaseUrl,
        mediaBaseUrl = apiBaseUrl,
    ),
    allowCleartext,
)
