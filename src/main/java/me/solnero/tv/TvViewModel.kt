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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import me.solnero.tv.data.ContinueWatchingEntry
import me.solnero.tv.data.SolneRoApi
import me.solnero.tv.data.Movie
import me.solnero.tv.data.MovieViewReporter
import me.solnero.tv.data.PlaybackRequest
import me.solnero.tv.data.PlaybackSource
import me.solnero.tv.data.RecordMovieViewRequest
import me.solnero.tv.data.RecordWatchRequest
import me.solnero.tv.data.SessionRefresher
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
import retrofit2.HttpException

class TvViewModel(application: Application) : AndroidViewModel(application) {
    private val api = SolneRoApi.create()
    private val library = TvLibrary(application)
    private val cacheManager = TvCacheManager(application)
    private val sessionStore = TvSessionStore(application)
    /**
     * The refresher calls the API with the current access token and reads and writes the last
     * renewal time through the session store, which lets renewIfDue decide when a renewal is due.
     */
    private val sessionRefresher = SessionRefresher(
        refresh = { accessToken -> api.refreshSession("Bearer $accessToken") },
        lastRenewedAt = sessionStore::lastRenewedAt,
        saveRenewedAt = sessionStore::saveRenewedAt,
    )
    /**
     * The device id serves as client id and the reporter runs on viewModelScope; it supplies the
     * authorization and request that the API call receives.
     */
    private val movieViewReporter = MovieViewReporter(
        clientId = sessionStore.deviceId,
        scope = viewModelScope,
        record = { authorization, request ->
            api.recordMovieView(authorization, RecordMovieViewRequest(request))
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
    private val mutableContinueWatching = MutableStateFlow(library.continueWatching.value)
    val continueWatching = mutableContinueWatching.asStateFlow()
    private val mutableFavorites = MutableStateFlow(library.favorites.value)
    val favorites = mutableFavorites.asStateFlow()
    /**
     * Starts from the stored session, so a signed-in TV stays signed in across restarts.
     */
    private val mutableAuthState = MutableStateFlow(TvAuthState(session = sessionStore.session.value))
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
    private val mutableUpdateDownloadState = MutableStateFlow(TvUpdateDownloadState())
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
    private val homeRefreshGate = StaleRefreshGate(minSuccessAgeMs = 10 * 60_000L, retryDelayMs = 60_000L)
    private val updateCheckGate = StaleRefreshGate(minSuccessAgeMs = 6 * 60 * 60_000L, retryDelayMs = 10 * 60_000L)
    private var watchHistoryJob: Job? = null
    private var accountLibraryJob: Job? = null
    /**
     * Keyed by movie slug in insertion order. A newer report for the same movie replaces the older
     * value but keeps its place, so only the latest position of each movie is uploaded. The upload
     * loop always takes the first key.
     */
    private val pendingWatchHistory = linkedMapOf<String, PendingWatchHistory>()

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
        mutableVersionCheckState.value = mutableVersionCheckState.value.copy(loading = true, error = null)
        val result = runCatching {
            // After 15 seconds the timeout exception is caught by runCatching and handled as an
            // ordinary failure.
            withTimeout(15_000) { appUpdateManager.fetchLatestVersionInfo() }
        }
        // The gate is closed before the result is handled, so both success and failure record
        // their time.
        updateCheckGate.end(SystemClock.elapsedRealtime(), result.isSuccess)
        result.onSuccess { release ->
            val info = release.copy(apkUrl = appUpdateManager.resolveUpdateUrl(release.apkUrl) ?: release.apkUrl)
            mutableVersionCheckState.value = TvVersionCheckState(loading = false, info = info)
            // 32 is the version code of the installed build
            if (
                showUpdateDialog &&
                info.apkUrl.isNotBlank() &&
                info.latestCode > 32 &&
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
                loading = false,
                error = "Không thể kết nối máy chủ cập nhật.",
            )
        }
    }

    fun showAvailableUpdate() {
        // Reopens the dialog from the last successful check, using the same rule as the automatic
        // check: a version code above the installed one and a non-blank apk URL.
        val info = mutableVersionCheckState.value.info ?: return
        if (info.latestCode <= 32 || info.apkUrl.isBlank()) return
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
                    completedMessage = when (target) {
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
        // The remembered file is reused only while it still exists as a regular file.
        downloadedUpdateFile?.takeIf { it.isFile }?.let { file ->
            openDownloadedUpdate(file)
            return
        }
        // A file left on disk for the same version code is reused only if validateDownloadedApk
        // succeeds. A file that fails validation is deleted so the download starts clean.
        val existingFile = runCatching { appUpdateManager.updateFile(info.latestCode) }.getOrNull()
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
                val file = appUpdateManager.download(info) { progress ->
                    mutableUpdateDownloadState.value = TvUpdateDownloadState(
                        stage = TvUpdateStage.DOWNLOADING,
                        progress = progress,
                    )
                }
                downloadedUpdateFile = file
                mutableUpdateDownloadState.value = TvUpdateDownloadState(
                    stage = TvUpdateStage.READY_TO_INSTALL,
                    progress = 100,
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
                progress = 100,
                message = "Trình cài đặt đã mở. Chọn Cài đặt để hoàn tất.",
            )
            TvInstallerLaunchResult.PERMISSION_REQUIRED -> TvUpdateDownloadState(
                stage = TvUpdateStage.PERMISSION_REQUIRED,
                progress = 100,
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
                    trackType = server?.trackType ?: request.movie.lang,
                    conversationKey = watchHistoryPath(
                        movieSlug = request.movie.slug,
                        episodeSlug = request.episodeSlug,
                        providerName = server?.providerCode.orEmpty(),
                        providerKey = server?.serverCode.orEmpty(),
                    ),
                    currentTimeSeconds = positionMs.coerceAtLeast(0L) / 1_000L,
                    durationSeconds = durationMs.coerceAtLeast(0L) / 1_000L,
                ),
                fallbackEntry = entry,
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
        // Signed out, the local library marks the movie. Signed in, the movie is only removed from
        // the in-memory list.
        if (sessionStore.session.value == null) {
            library.markFinished(movieSlug)
            mutableContinueWatching.value = library.continueWatching.value
            return
        }
        mutableContinueWatching.update { current -> current.filterNot { it.movie.slug == movieSlug } }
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
        mutableAuthState.update { it.copy(connecting = true, error = null) }
        // The stored device id goes with the code, so the server links the session to this TV.
        runCatching { api.connectTv(code, sessionStore.deviceId) }
            .onSuccess { response ->
                sessionStore.save(response)
                mutableAuthState.value = TvAuthState(session = sessionStore.session.value)
                // Once connected, the server's favorites and history replace the local lists.
                refreshAccountLibrary()
            }
            .onFailure { error ->
                mutableAuthState.update { it.copy(connecting = false, error = error.message) }
            }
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
            message = "Thiết bị này đã được đăng xuất khỏi tài khoản từ trang web.",
        )
        mutableContinueWatching.value = library.continueWatching.value
        mutableFavorites.value = library.favorites.value
    }

    fun dismissLogoutNotice() {
        mutableAuthState.update { it.copy(message = null) }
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
                    val favoritesRequest = async { api.favorites(authorization) }
                    val historyRequest = async { api.watchHistory(authorization) }
                    val favoritesResult = runCatching { favoritesRequest.await() }
                    val historyResult = runCatching { historyRequest.await() }
                    // Skip results that belong to a session that has since changed
                    if (sessionStore.session.value?.accessToken != token) return@supervisorScope
                    favoritesResult.onSuccess { response -> mutableFavorites.value = response.movies }
                    historyResult.onSuccess { response -> mutableContinueWatching.value = response.entries }
                }
            } finally {
                // Clearing the reference in finally lets the next call start a new fetch even
                // after failure or cancellation.
                accountLibraryJob = null
            }
        }
    }
}
