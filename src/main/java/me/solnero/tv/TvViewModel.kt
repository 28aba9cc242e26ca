/*
 * Holds the TV screens' state as read-only flows and routes user actions to the API, the local
 * library, the cache manager, the session store and the update manager. Creation loads the home
 * screen, checks for an app update, fetches the account library when a session is stored and
 * starts a ten-second session heartbeat. While signed in, progress and favorites change
 * optimistically in memory and go to the server, with watch-history uploads run one at a time from
 * a queue keyed by movie. Without a session, the local library takes the writes and its values are
 * copied back. A 401 clears the session and falls back to local data.
 */
package me.solnero.tv

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import me.solnero.tv.connectTv as connectTvWithCode
import me.solnero.tv.data.ContinueWatchingEntry
import me.solnero.tv.data.FavoriteItem
import me.solnero.tv.data.Movie
import me.solnero.tv.data.MovieViewReporter
import me.solnero.tv.data.PlaybackRequest
import me.solnero.tv.data.PlaybackSource
import me.solnero.tv.data.RecordMovieViewRequest
import me.solnero.tv.data.RecordWatchRequest
import me.solnero.tv.data.SessionRefresher
import me.solnero.tv.data.SiteSettings
import me.solnero.tv.data.SolneRoApi
import me.solnero.tv.data.StaleRefreshGate
import me.solnero.tv.data.TvAppUpdateManager
import me.solnero.tv.data.TvAppVersionInfo
import me.solnero.tv.data.TvCacheManager
import me.solnero.tv.data.TvCacheTarget
import me.solnero.tv.data.TvInstallerLaunchResult
import me.solnero.tv.data.TvLibrary
import me.solnero.tv.data.TvSessionStore
import me.solnero.tv.data.TvUpdateDownloadState
import me.solnero.tv.data.TvUpdateStage
import me.solnero.tv.data.toTopMovies
import retrofit2.HttpException

class TvViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = SolneRoApi.create()
    private val library = TvLibrary(application)
    private val cacheManager = TvCacheManager(application)
    internal val sessionStore = TvSessionStore(application)
    /**
     * The refresher calls the API with the current access token and reads and writes the last
     * renewal time through the session store, which lets renewIfDue decide when a renewal is due.
     */
    private val sessionRefresher = SessionRefresher(
        refresh = { accessToken -> api.refreshSession("Bearer $accessToken") },
        lastAttemptAt = LastRefreshAttemptReader(sessionStore),
        markAttempt = RefreshAttemptMarker(sessionStore),
    )
    /**
     * The device id serves as client id and the reporter runs on viewModelScope; it supplies the
     * authorization and request that the API call receives.
     */
    private val movieViewReporter = MovieViewReporter(
        installId = sessionStore.deviceId,
        scope = viewModelScope,
        send = { installId, movieSlug ->
            api.recordMovieView(installId, RecordMovieViewRequest(movieSlug))
        },
    )
    private val appUpdateManager = TvAppUpdateManager(application)
    private val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
    private val mutableState = MutableStateFlow(HomeState())
    val state = mutableState.asStateFlow()
    /**
     * Seeded from the local library's value. Later values come from assignments: library copies
     * after local writes, or server results and optimistic edits while signed in. The library flow
     * itself is never collected.
     */
    internal val mutableContinueWatching = MutableStateFlow(library.continueWatching.value)
    val continueWatching = mutableContinueWatching.asStateFlow()
    internal val mutableFavorites = MutableStateFlow(library.favorites.value)
    val favorites = mutableFavorites.asStateFlow()
    /**
     * Starts from the stored session, so a signed-in TV stays signed in across restarts.
     */
    internal val mutableAuthState = MutableStateFlow(TvAuthState(session = sessionStore.session.value))
    val authState = mutableAuthState.asStateFlow()
    /**
     * A non-null value means the update dialog is showing. checkForUpdateIfStale does nothing
     * while it is set, and dismissUpdate clears it.
     */
    private val mutableUpdateInfo = MutableStateFlow<TvAppVersionInfo?>(null)
    val updateInfo = mutableUpdateInfo.asStateFlow()
    private val mutableVersionCheckState = MutableStateFlow(TvVersionCheckState())
    val versionCheckState = mutableVersionCheckState.asStateFlow()
    private val mutableCacheActionState = MutableStateFlow(TvCacheActionState())
    val cacheActionState = mutableCacheActionState.asStateFlow()
    internal val mutableUpdateDownloadState = MutableStateFlow(TvUpdateDownloadState())
    val updateDownloadState = mutableUpdateDownloadState.asStateFlow()
    private var updateDownloadJob: Job? = null
    /**
     * Bumped for every new download and every dismissal. A finishing job resets the crash key only
     * while its captured generation still matches, so an old cancelled job cannot clear the key
     * for a newer download.
     */
    private var updateDownloadGeneration = 0
    /**
     * The last finished APK, kept so a later startOrContinueUpdate reopens the installer instead
     * of downloading again.
     */
    private var downloadedUpdateFile: File? = null
    /**
     * The home gate gets a 10-minute success age (600,000 ms) and a 1-minute retry delay. The
     * update gate gets 6 hours (21,600,000 ms) and 10 minutes.
     */
    private val homeRefreshGate = StaleRefreshGate(freshMs = HOME_FRESH_MS, retryMs = HOME_REFRESH_RETRY_MS)
    private val updateCheckGate = StaleRefreshGate(freshMs = UPDATE_RECHECK_MS, retryMs = UPDATE_RECHECK_RETRY_MS)
    private var watchHistoryJob: Job? = null
    private var accountLibraryJob: Job? = null
    /**
     * Keyed by movie slug in insertion order. A newer report for the same movie replaces the older
     * value but keeps its place, so only the latest position of each movie is uploaded. The upload
     * loop always takes the first key.
     */
    internal val pendingWatchHistory = linkedMapOf<String, PendingWatchHistory>()

    init {
        reload()
        checkForUpdateIfStale()
        if (sessionStore.session.value != null) refreshAccountLibrary()
        monitorTvSession()
    }

    fun checkForUpdateIfStale() {
        // No check while a dialog is open or a download is running. After that, the gate decides
        // whether enough time has passed since the last attempt.
        if (mutableUpdateInfo.value != null || updateDownloadJob?.isActive == true) return
        if (!updateCheckGate.begin(SystemClock.elapsedRealtime())) return
        checkForUpdate(showUpdateDialog = true)
    }

    fun checkForUpdate(showUpdateDialog: Boolean = false) = viewModelScope.launch {
        mutableVersionCheckState.value = mutableVersionCheckState.value.copy(checking = true, error = null)
        val result = runCatching {
            // After 15 seconds the timeout exception is caught by runCatching and handled as an
            // ordinary failure.
            withTimeout(15_000) { TvAppVersionRequest(this@TvViewModel)() }
        }
        // The gate is closed before the result is handled, so both success and failure record
        // their time.
        updateCheckGate.end(SystemClock.elapsedRealtime(), result.isSuccess)
        result.onSuccess { release ->
            val info = release.copy(apkUrl = appUpdateManager.resolveUpdateUrl(release.apkUrl) ?: release.apkUrl)
            mutableVersionCheckState.value = TvVersionCheckState(checking = false, info = info)
            if (
                showUpdateDialog &&
                info.apkUrl.isNotBlank() &&
                info.latestCode > BuildConfig.VERSION_CODE &&
                mutableUpdateInfo.value == null &&
                updateDownloadJob?.isActive != true
            ) {
                mutableUpdateInfo.value = info
                // Resets the download state so that an error or progress left from an earlier
                // attempt does not appear in the new dialog.
                mutableUpdateDownloadState.value = TvUpdateDownloadState()
            }
        }.onFailure {
            // copy keeps the info from the last successful check, so showAvailableUpdate still
            // works after a failed recheck.
            mutableVersionCheckState.value = mutableVersionCheckState.value.copy(
                checking = false,
                error = "Không thể kết nối máy chủ cập nhật.",
            )
        }
    }

    fun showAvailableUpdate() {
        // Reopens the dialog from the last successful check, using the same rule as the automatic
        // check: a version code above the installed one and a non-blank apk URL.
        val info = mutableVersionCheckState.value.info ?: return
        if (info.latestCode <= BuildConfig.VERSION_CODE || info.apkUrl.isBlank()) return
        mutableUpdateInfo.value = info
        mutableUpdateDownloadState.value = TvUpdateDownloadState()
    }

    fun clearCache(target: TvCacheTarget) {
        // Only one clear runs at a time. A second request is dropped while clearing is set.
        if (mutableCacheActionState.value.clearing != null) return
        mutableCacheActionState.value = TvCacheActionState(clearing = target)
        viewModelScope.launch {
            val result = cacheManager.clear(target)
            // Clearing the network layer drops cached responses, so home is reloaded to refill the
            // screen.
            if (target == TvCacheTarget.NETWORK || target == TvCacheTarget.ALL) reload()
            // A partial result is counted by layers. For example, clearedLayers 1 with
            // failedLayers 1 shows the partial message, while clearedLayers 0 shows the
            // total-failure message.
            mutableCacheActionState.value = if (result.completed) {
                TvCacheActionState(
                    message = when (target) {
                        TvCacheTarget.IMAGES -> "Đã xóa cache ảnh."
                        TvCacheTarget.NETWORK -> "Đã xóa cache Network."
                        TvCacheTarget.ALL -> "Đã xóa toàn bộ cache tạm."
                    },
                )
            } else {
                firebaseCrashlytics.log("TV cache clear partially failed: target=$target cleared=${result.clearedLayers} failed=${result.failedLayers}")
                TvCacheActionState(
                    error = if (result.clearedLayers > 0) {
                        "Đã xóa một phần cache. Hãy thử lại."
                    } else {
                        "Không thể xóa cache. Hãy thử lại."
                    },
                )
            }
        }
    }

    /**
     * Tries three paths in order: the APK already held in memory, then a file on disk for the
     * target version code that passes validation, and only then a fresh download. A second call
     * while the stage is DOWNLOADING is ignored.
     */
    fun startOrContinueUpdate() {
        val info = mutableUpdateInfo.value ?: return
        if (mutableUpdateDownloadState.value.stage == TvUpdateStage.DOWNLOADING) return
        val existingFile = runCatching { appUpdateManager.updateFile(info.latestCode) }.getOrNull()
        // The remembered file is reused only while it still exists as a regular file for the
        // offered version code; an older version's file gives way to the newer download.
        downloadedUpdateFile?.takeIf { it.isFile && it == existingFile }?.let { file ->
            openDownloadedUpdate(file)
            return
        }
        // A file left on disk for the same version code is reused only if validateDownloadedApk
        // succeeds. A file that fails validation is deleted so the download starts clean.
        if (existingFile?.isFile == true) {
            val validated = runCatching { appUpdateManager.validateDownloadedApk(existingFile, info.latestCode) }
            if (validated.isSuccess) {
                downloadedUpdateFile = existingFile
                openDownloadedUpdate(existingFile)
                return
            }
            existingFile.delete()
        }

        // Any earlier job is cancelled before a new one starts, so two downloads never write the
        // state at once.
        updateDownloadJob?.let {
            it.cancel()
        }
        // Captured by this job's finally block and compared with the field, which may have moved
        // on by then.
        val generation = ++updateDownloadGeneration
        mutableUpdateDownloadState.value = TvUpdateDownloadState(
            stage = TvUpdateStage.DOWNLOADING,
            message = "Đang chuẩn bị tải cập nhật…",
        )
        updateDownloadJob = viewModelScope.launch {
            firebaseCrashlytics.setCustomKey("tv_update_target_code", info.latestCode)
            try {
                // Each progress callback replaces the whole state. The final state sets progress
                // to 100, so the values are read as percentages.
                val file = appUpdateManager.download(info, DownloadProgressUpdater(this@TvViewModel))
                downloadedUpdateFile = file
                mutableUpdateDownloadState.value = TvUpdateDownloadState(
                    stage = TvUpdateStage.READY_TO_INSTALL,
                    progressPercent = 100,
                    message = "APK đã tải xong. Android sẽ kiểm tra chữ ký khi cài đặt.",
                )
                // The installer opens as soon as the download finishes. Its result overwrites
                // READY_TO_INSTALL.
                openDownloadedUpdate(file)
            } catch (error: CancellationException) {
                // Cancellation is rethrown, so a cancel from dismissUpdate or a newer download
                // ends the job without showing an error state.
                throw error
            } catch (error: Throwable) {
                firebaseCrashlytics.log("TV update download or validation failed")
                firebaseCrashlytics.recordException(error)
                mutableUpdateDownloadState.value = TvUpdateDownloadState(
                    stage = TvUpdateStage.ERROR,
                    message = error.message ?: "Không tải được bản cập nhật.",
                )
            } finally {
                // Only the newest download clears the crash key. A superseded job leaves the newer
                // job's value in place.
                if (generation == updateDownloadGeneration) {
                    firebaseCrashlytics.setCustomKey("tv_update_target_code", -1)
                }
            }
        }
    }

    /**
     * Maps the installer launch result to a state. After PERMISSION_REQUIRED, the user grants
     * permission and calls startOrContinueUpdate again, which reuses downloadedUpdateFile without
     * downloading again.
     */
    private fun openDownloadedUpdate(file: File) {
        val openState = when (appUpdateManager.launchInstaller(file)) {
            TvInstallerLaunchResult.STARTED -> TvUpdateDownloadState(
                stage = TvUpdateStage.INSTALLER_OPENED,
                progressPercent = 100,
                message = "Trình cài đặt đã mở. Chọn Cài đặt để hoàn tất.",
            )
            TvInstallerLaunchResult.PERMISSION_REQUIRED -> TvUpdateDownloadState(
                stage = TvUpdateStage.PERMISSION_REQUIRED,
                progressPercent = 100,
                message = "Hãy cho phép Đảo Phim TV cài ứng dụng, sau đó quay lại và nhấn Tiếp tục.",
            )
            TvInstallerLaunchResult.FAILED -> TvUpdateDownloadState(
                stage = TvUpdateStage.ERROR,
                message = "TV không mở được trình cài APK. Bạn có thể dùng liên kết dự phòng.",
            )
        }
        mutableUpdateDownloadState.value = openState
    }

    fun dismissUpdate() {
        // A forced update cannot be dismissed, so the dialog and any running download stay.
        if (mutableUpdateInfo.value?.forceUpdate == true) return
        updateDownloadJob?.cancel()
        // Bumping the generation stops the cancelled job's finally block from touching the key, so
        // the key is reset here directly.
        updateDownloadGeneration += 1
        firebaseCrashlytics.setCustomKey("tv_update_target_code", -1)
        updateDownloadJob = null
        mutableUpdateDownloadState.value = TvUpdateDownloadState()
        mutableUpdateInfo.value = null
    }

    fun reload() = viewModelScope.launch {
        // A full reload shows loading and drops the current content. Unlike the gated refresh, it
        // calls record because no begin preceded it.
        mutableState.value = HomeState(loading = true)
        val result = runCatching { loadHomeState(api, null) }
        homeRefreshGate.record(SystemClock.elapsedRealtime(), result.isSuccess)
        mutableState.value = result.getOrElse {
            HomeState(loading = false, error = it.message ?: "Không thể kết nối máy chủ")
        }
    }

    /**
     * A silent background refresh runs only while content is showing, so a loading or error screen
     * is never replaced. The current state is passed to loadHomeState and stays visible until the
     * new one arrives.
     */
    fun refreshHomeIfStale() {
        val current = mutableState.value
        if (current.loading || current.error != null) return
        if (!homeRefreshGate.begin(SystemClock.elapsedRealtime())) return
        viewModelScope.launch {
            val result = runCatching { loadHomeState(api, current) }
            homeRefreshGate.end(SystemClock.elapsedRealtime(), result.getOrNull() != null)
            val newState = result.getOrNull() ?: return@launch
            // The check is made again inside update, so a reload or error that began during the
            // request is not overwritten by the older result.
            mutableState.update { active ->
                if (active.loading || active.error != null) active else newState
            }
        }
    }

    fun recordProgress(request: PlaybackRequest, source: PlaybackSource, positionMs: Long, durationMs: Long) {
        // Positions under 5 seconds and zero or negative durations are ignored.
        if (positionMs < 5_000 || durationMs <= 0) return
        // Without a session, progress goes only to the local library. With one, the in-memory list
        // is edited and the server is told.
        val authorization = sessionStore.session.value?.accessToken?.let { "Bearer $it" }
        if (authorization == null) {
            library.recordProgress(request, source, positionMs, durationMs)
            mutableContinueWatching.value = library.continueWatching.value
            return
        }
        // For example, 57,600 of 60,000 ms gives 0.96, which counts as completed, so the movie is
        // removed from the list instead of being re-added.
        val progress = (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
        val current = mutableContinueWatching.value.filterNot { it.movie.slug == request.movie.slug }
        val completed = progress >= 0.96f
        // Negative or null indices from the source fall back to the request's indices.
        val serverIndex = source.serverIndex?.takeIf { it >= 0 } ?: request.serverIndex
        val server = request.movie.servers.getOrNull(serverIndex)
        // The entry stores the movie without its server list, so the in-memory list stays small.
        val compactMovie = request.movie.copy(servers = emptyList())
        val entry = ContinueWatchingEntry(
            movie = compactMovie,
            title = request.title,
            serverIndex = serverIndex,
            episodeIndex = source.episodeIndex?.takeIf { it >= 0 } ?: request.episodeIndex,
            serverName = source.serverName,
            episodeSlug = request.episodeSlug,
            episodeName = request.episodeName,
            positionMs = positionMs,
            durationMs = durationMs,
            updatedAt = System.currentTimeMillis(),
        )
        mutableContinueWatching.value =
            if (completed) {
                current
            } else {
                // The newest entry goes first and the list is capped at 100 entries (1 plus the 99
                // earlier ones).
                listOf(entry) + current.take(99)
            }
        // The upload also runs for completed movies, so the server receives the final position.
        enqueueWatchHistory(
            PendingWatchHistory(
                authorization = authorization,
                movieSlug = request.movie.slug,
                request = RecordWatchRequest(
                    episodeSlug = request.episodeSlug,
                    episodeName = request.episodeName,
                    serverName = source.serverName,
                    serverCode = server?.serverCode.orEmpty(),
                    lang = server?.trackType ?: request.movie.lang,
                    watchPath = watchHistoryPath(
                        movieSlug = request.movie.slug,
                        episodeSlug = request.episodeSlug,
                        providerCode = server?.providerCode.orEmpty(),
                        serverCode = server?.serverCode.orEmpty(),
                    ),
                    watchTimeSeconds = positionMs.coerceAtLeast(0L) / 1_000L,
                    durationSeconds = durationMs.coerceAtLeast(0L) / 1_000L,
                ),
                entry = entry,
            ),
        )
    }

    private fun enqueueWatchHistory(progress: PendingWatchHistory) {
        pendingWatchHistory[progress.movieSlug] = progress
        // Only one upload loop runs. The running loop picks up entries added while it works,
        // because the map is read again on every pass.
        if (watchHistoryJob?.isActive == true) return
        watchHistoryJob = viewModelScope.launch {
            while (pendingWatchHistory.isNotEmpty()) {
                val next = pendingWatchHistory.values.first()
                val result = runCatching { api.recordWatchHistory(next.authorization, next.movieSlug, next.request) }
                result.onSuccess {
                    // The entry is removed only if it was not replaced during the call. A newer
                    // report for the same movie stays queued and is sent on the next pass.
                    if (pendingWatchHistory[next.movieSlug] == next) pendingWatchHistory.remove(next.movieSlug)
                }.onFailure { error ->
                    if (error is HttpException && error.code() == 401) {
                        // A 401 means the session was revoked. The whole queue is dropped and the
                        // loop stops, since every queued item carries that authorization.
                        clearRevokedTvSession()
                        pendingWatchHistory.clear()
                        return@launch
                    }
                    firebaseCrashlytics.log("TV watch history upload failed; retrying movie=${next.movieSlug}")
                    // On any other failure, the same entry stays first and is retried after 5
                    // seconds, with no limit on retries.
                    delay(5_000)
                }
            }
        }
    }

    fun recordMovieView(movieSlug: String) {
        movieViewReporter.record(movieSlug)
    }

    fun markFinished(movieSlug: String) {
        // Signed out, the local library marks the movie. Signed in, the movie is removed from the
        // in-memory list and its last entry is uploaded at its full duration, so the account's
        // history holds it finished and the next account-library refresh leaves it out.
        val session = sessionStore.session.value
        if (session == null) {
            library.markFinished(movieSlug)
            mutableContinueWatching.value = library.continueWatching.value
            return
        }
        val last = mutableContinueWatching.value.firstOrNull { it.movie.slug == movieSlug }
        mutableContinueWatching.update { current -> current.filterNot { it.movie.slug == movieSlug } }
        last?.takeIf { it.durationMs > 0 }?.let { entry ->
            enqueueWatchHistory(
                PendingWatchHistory(
                    authorization = "Bearer ${session.accessToken}",
                    movieSlug = movieSlug,
                    request = RecordWatchRequest(
                        episodeSlug = entry.episodeSlug,
                        episodeName = entry.episodeName,
                        serverName = entry.serverName,
                        lang = entry.movie.lang,
                        watchPath = watchHistoryPath(movieSlug, entry.episodeSlug, providerCode = "", serverCode = ""),
                        watchTimeSeconds = entry.durationMs / 1_000L,
                        durationSeconds = entry.durationMs / 1_000L,
                    ),
                    entry = entry.copy(positionMs = entry.durationMs),
                ),
            )
        }
    }

    fun toggleFavorite(movie: Movie) {
        // Whether to add or remove is decided from the current flow, which reflects the server
        // list while signed in.
        val exists = mutableFavorites.value.any { it.slug == movie.slug }
        val authorization = sessionStore.session.value?.accessToken?.let { "Bearer $it" }
        if (authorization == null) {
            library.toggleFavorite(movie)
            mutableFavorites.value = library.favorites.value
            return
        }
        mutableFavorites.update {
            if (exists) it.filterNot { item -> item.slug == movie.slug } else listOf(movie.copy(servers = emptyList())) + it
        }
        viewModelScope.launch {
            runCatching {
                if (exists) api.removeFavorite(authorization, movie.slug) else api.addFavorite(authorization, movie.slug)
            }.onFailure { refreshAccountLibrary() }
        }
    }

    fun connectTv(code: String) = viewModelScope.launch {
        // The stored device id goes with the code, so the server links the session to this TV.
        connectTvWithCode(code)
    }

    fun logoutTv() {
        // Jobs are cancelled and the queue cleared before the session is dropped, so no upload or
        // fetch finishes later with the old token. The screens then return to the local library.
        watchHistoryJob?.cancel()
        watchHistoryJob = null
        accountLibraryJob?.cancel()
        accountLibraryJob = null
        pendingWatchHistory.clear()
        sessionStore.clear()
        mutableAuthState.value = TvAuthState()
        mutableContinueWatching.value = library.continueWatching.value
        mutableFavorites.value = library.favorites.value
    }

    /**
     * A heartbeat every 10 seconds. While signed out it keeps looping without calling the server,
     * so a later sign-in is picked up.
     */
    private fun monitorTvSession() = viewModelScope.launch {
        var heartbeatCount = 0
        while (true) {
            delay(10_000)
            val session = sessionStore.session.value ?: continue
            val result = runCatching { api.me("Bearer ${session.accessToken}") }
            when {
                // Only a 401 signs out. Other failures are ignored until the next tick.
                result.exceptionOrNull().let { it is HttpException && it.code() == 401 } -> clearRevokedTvSession()
                result.isSuccess -> {
                    renewSessionIfDue(session.accessToken)
                    // Every third successful heartbeat, about every 30 seconds, re-fetches the
                    // account library.
                    if ((++heartbeatCount) % 3 == 0) refreshAccountLibrary()
                }
            }
        }
    }

    private suspend fun renewSessionIfDue(currentToken: String) {
        val replacement = sessionRefresher.renewIfDue(currentToken) ?: return
        // The auth state changes only when replaceAccessToken reports that it replaced the token
        // passed in.
        if (sessionStore.replaceAccessToken(currentToken, replacement)) {
            mutableAuthState.update { it.copy(session = sessionStore.session.value) }
        }
    }

    /**
     * Does the same teardown as logoutTv but leaves a notice in the auth state, which
     * dismissLogoutNotice clears.
     */
    private fun clearRevokedTvSession() {
        watchHistoryJob?.cancel()
        watchHistoryJob = null
        accountLibraryJob?.cancel()
        accountLibraryJob = null
        pendingWatchHistory.clear()
        sessionStore.clear()
        mutableAuthState.value = TvAuthState(
            logoutNotice = "Thiết bị này đã được đăng xuất khỏi tài khoản từ trang web.",
        )
        mutableContinueWatching.value = library.continueWatching.value
        mutableFavorites.value = library.favorites.value
    }

    fun dismissLogoutNotice() {
        mutableAuthState.update { it.copy(logoutNotice = null) }
    }

    fun refreshAccountLibrary() {
        // Calls made while a fetch is running are dropped instead of queued.
        if (accountLibraryJob?.isActive == true) return
        accountLibraryJob = viewModelScope.launch {
            val token = sessionStore.session.value?.accessToken ?: return@launch
            val authorization = "Bearer $token"
            try {
                // supervisorScope keeps a failed request from cancelling the other, so favorites
                // and history are each applied only if their own request succeeded.
                supervisorScope {
                    AccountLibraryRefresh(this@TvViewModel, token, authorization).refresh(this)
                }
            } finally {
                // Clearing the reference in finally lets the next call start a new fetch even
                // after failure or cancellation.
                accountLibraryJob = null
            }
        }
    }
}

const val HOME_FRESH_MS = 10 * 60_000L

const val HOME_REFRESH_RETRY_MS = 60_000L

const val UPDATE_RECHECK_MS = 6 * 60 * 60_000L

const val UPDATE_RECHECK_RETRY_MS = 10 * 60_000L

fun syncedFavoriteMovies(items: List<FavoriteItem>): List<Movie> =
    items.asSequence()
        .map { it.movie }
        .filter { it.slug.isNotBlank() }
        .distinctBy { it.slug }
        .toList()

internal fun parseWatchHistoryTimestamp(value: String): Long {
    if (value.isBlank()) return System.currentTimeMillis()
    listOf("", "yyyy-MM-dd'T'HH:mm:ssXXX").forEach { pattern ->
        val parsed = runCatching {
            SimpleDateFormat(pattern, Locale.US)
                .apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }
                .parse(value)
                ?.time
        }.getOrNull()
        if (parsed != null) return parsed
    }
    return System.currentTimeMillis()
}

internal fun watchHistoryPath(
    movieSlug: String,
    episodeSlug: String,
    providerCode: String,
    serverCode: String,
): String {
    val segments = listOf(
        "",
        movieSlug,
        episodeSlug,
        providerCode.trim().ifBlank { "server" },
    )
    return segments.joinToString(separator = "/", prefix = "/") { segment ->
        encodeWatchPathSegment(segment)
    } + serverCode.trim().takeIf(String::isNotBlank)?.let { value ->
        "?server=${encodeWatchPathSegment(value)}"
    }.orEmpty()
}

internal fun encodeWatchPathSegment(value: String): String =
    URLEncoder.encode(value.trim(), Charsets.UTF_8.name()).replace("+", "%20")

suspend fun loadHomeState(
    api: SolneRoApi,
    previous: HomeState?,
): HomeState = supervisorScope {
    val requestCount = AtomicInteger()

    // Runs the block and counts it as a success; any failure other than cancellation yields the fallback.
    suspend fun <T> request(fallback: () -> T, block: suspend () -> T): T =
        try {
            val result = block()
            requestCount.incrementAndGet()
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            fallback()
        }

    val hero = async {
        request(
            fallback = { previous?.hero.orEmpty() },
            block = { api.hot().data?.items.orEmpty() },
        )
    }
    val topToday = async {
        request(
            fallback = { previous?.topToday.orEmpty() },
            block = { api.topMovieViews().data?.items.orEmpty().toTopMovies() },
        )
    }
    var settingsRequestFailed = false
    val settings: SiteSettings? = request(
        fallback = {
            settingsRequestFailed = true
            null
        },
        block = { api.siteSettings().data?.settings },
    )

    val tailSections = if (settingsRequestFailed && previous != null) {
        previous.sections
    } else {
        val limit = settings?.homepageMovieLimit ?: 24
        val sliderConfigs = parseSliderRows(
            rows = settings?.homepageSliderRows.orEmpty(),
            fallbackLimit = limit,
            defaultUi = settings?.homepageSliderUi ?: "grid",
        )
        val songNgu = async {
            request(
                fallback = { previous?.sections.previousSectionMovies(SONG_NGU_SECTION_TITLE) },
                block = {
                    api.filteredMovies(
                        mapOf(
                            "limit" to limit.toString(),
                            "" to "true",
                            "sortField" to "modified.time",
                            "sortType" to "desc",
                        ),
                    ).data?.items.orEmpty()
                },
            )
        }
        val sliders = coroutineScope {
            sliderConfigs.map { config ->
                async {
                    val params = linkedMapOf(
                        "limit" to config.quantity.toString(),
                        "sortField" to "modified.time",
                        "sortType" to "desc",
                    )
                    params.putAll(config.filters)
                    HomeSliderSection(
                        title = config.title,
                        movies = request(
                            fallback = { previous?.sections.previousSectionMovies(config.title) },
                            block = { api.filteredMovies(params).data?.items.orEmpty() },
                        ),
                        sliderUi = config.sliderUi,
                    )
                }
            }.awaitAll()
        }
        listOfNotNull(
            songNgu.await().takeIf(List<Movie>::isNotEmpty)?.let {
                HomeSliderSection(
                    title = SONG_NGU_SECTION_TITLE,
                    movies = it,
                    sliderUi = "backdropPoster",
                )
            },
        ) + sliders.filter { section -> section.movies.isNotEmpty() }
    }

    val homeHero = hero.await()
    val todayTopMovies = topToday.await()
    if (requestCount.get() == 0 || homeHero.isEmpty() && tailSections.isEmpty()) {
        error(HOME_LOAD_ERROR)
    }

    HomeState(
        loading = false,
        hero = homeHero,
        sections = tailSections,
        topToday = todayTopMovies,
    )
}

private fun List<HomeSliderSection>?.previousSectionMovies(title: String): List<Movie> =
    this?.firstOrNull { it.title == title }?.movies.orEmpty()

private const val HOME_LOAD_ERROR = ""
private const val SONG_NGU_SECTION_TITLE = "Phim Song Ngữ"

internal fun parseSliderRows(rows: String, fallbackLimit: Int, defaultUi: String): List<SliderConfig> {
    val text = rows.trim().ifBlank {
        buildString {
            append("").append(fallbackLimit).append("||||\n")
            append("Hành động").append('|').append(fallbackLimit)
            append("||hanh-dong||")
        }
    }
    return text.lineSequence()
        .mapNotNull { rawLine ->
            val line = rawLine.trim()
            if (line.isBlank() || line.startsWith("#")) return@mapNotNull null
            val parts = line.split('|')
            val title = parts.getOrNull(0)?.trim().orEmpty()
            if (title.isBlank()) return@mapNotNull null
            val quantity = parts.getOrNull(1)?.trim()?.toIntOrNull()?.coerceIn(1, 60) ?: fallbackLimit
            val country = parts.getOrNull(2)?.trim().orEmpty()
            val category = parts.getOrNull(3)?.trim().orEmpty()
            val kindOrParams = parts.getOrNull(4)?.trim().orEmpty()
            val legacyYearTail = parts.drop(5).joinToString("|")
            val params = if (kindOrParams.any { it == '=' || it == '&' || it == ';' }) {
                listOf(kindOrParams, legacyYearTail).filter(String::isNotBlank).joinToString("&")
            } else {
                legacyYearTail
            }
            val filters = linkedMapOf<String, String>()
            if (country.isNotBlank()) filters["country"] = country
            if (category.isNotBlank()) filters["category"] = category
            if (!kindOrParams.any { it == '=' || it == '&' || it == ';' } && kindOrParams.isNotBlank()) {
                filters["movieKind"] = kindOrParams
            }
            val parsedParams = parseFilterParams(params)
            listOf("keyword", "country", "category", "year", "sortLang", "sortField", "sortType", "status", "movieKind", "format")
                .forEach { key ->
                    parsedParams[key]
                        ?.takeIf(String::isNotBlank)
                        ?.let { filters[key] = it }
                }
            parsedParams["type"]
                ?.takeIf(String::isNotBlank)
                ?.let { filters["movieKind"] = it }
            val ui = parsedParams[""] ?: parsedParams["sliderUi"] ?: defaultUi
            SliderConfig(
                title = title,
                quantity = quantity,
                sliderUi = ui.takeIf { it in setOf("grid", "backdropPoster", "rankedSkew") } ?: "grid",
                filters = filters,
            )
        }
        .toList()
}

private fun parseFilterParams(value: String): Map<String, String> {
    if (value.isBlank()) return emptyMap()
    return value.replace(';', '&')
        .replace(',', '&')
        .split('&')
        .mapNotNull { item ->
            val pair = item.split('=', limit = 2)
            if (pair.size != 2) return@mapNotNull null
            runCatching {
                URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair[1], "UTF-8")
            }.getOrNull()
        }
        .toMap()
}
