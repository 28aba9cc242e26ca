package me.solnero.tv

import android.os.Bundle
import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import me.solnero.tv.data.ActiveVisitorTracker
import me.solnero.tv.data.ContinueWatchingEntry
import me.solnero.tv.data.Movie
import me.solnero.tv.data.TvAppVersionInfo
import me.solnero.tv.data.TvSessionStore
import me.solnero.tv.data.TvUpdateDownloadState
import me.solnero.tv.ui.SolneRoTvLaunchLoader
import me.solnero.tv.ui.TvLogoutAlert
import me.solnero.tv.ui.TvUpdateDialog

/**
 * Wraps the activity's whole Compose screen, so the activity can render it by calling this object
 * as a composable function.
 */
class MainActivityContent(
    private val activity: MainActivity
) {

    /**
     * Each state flow is collected only while the lifecycle is at least STARTED, so the screen
     * recomposes from the view model's latest values and never updates while stopped.
     */
    @Composable
    operator fun invoke() {
        val tvViewModel: TvViewModel = viewModel()

        val homeState by tvViewModel.state.collectAsStateWithLifecycle()
        val continueWatching: List<ContinueWatchingEntry> by tvViewModel.continueWatching.collectAsStateWithLifecycle()
        val favorites: List<Movie> by tvViewModel.favorites.collectAsStateWithLifecycle()
        val authState: TvAuthState by tvViewModel.authState.collectAsStateWithLifecycle()
        val versionCheckState: TvVersionCheckState by tvViewModel.versionCheckState.collectAsStateWithLifecycle()
        val cacheActionState: TvCacheActionState by tvViewModel.cacheActionState.collectAsStateWithLifecycle()
        val updateInfo: TvAppVersionInfo? by tvViewModel.updateInfo.collectAsStateWithLifecycle()
        val updateDownloadState: TvUpdateDownloadState by tvViewModel.updateDownloadState.collectAsStateWithLifecycle()
        // The launch loader's minimum display time is measured from this moment, which is fixed
        // for as long as this composition lives.
        val startedAt = remember { SystemClock.elapsedRealtime() }
        // splashVisible keeps the loader in the tree, and loaderReleaseVisible drives its enter
        // and exit animation; the loader is removed only after its exit animation finishes.
        var splashVisible by remember { mutableStateOf(true) }
        var loaderReleaseVisible by remember { mutableStateOf(false) }

        // ── Navigation state ────────────────────────────────────────────────
        var currentRoute by remember { mutableStateOf<Route>(Route.Home) }
        // Saved UI state for each route is kept under that route's stateKey, so leaving a route
        // and coming back restores its rememberSaveable values.
        val saveableStateHolder = rememberSaveableStateHolder()
        val firebaseAnalytics = remember { FirebaseAnalytics.getInstance(activity) }
        val lifecycleOwner = LocalLifecycleOwner.current
        val visitorTracker = remember { ActiveVisitorTracker(TvSessionStore(activity)) }

        // A newly added lifecycle observer is brought up to the current state, so ON_START fires
        // on first entry and again every time the activity returns to the foreground. Each of
        // those triggers an update check.
        DisposableEffect(lifecycleOwner, tvViewModel) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> tvViewModel.checkForUpdates()
                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        // These two values are the effect keys, so the tracking loop below restarts when the
        // screen or the signed-in user changes.
        val presenceScreen = currentRoute.presenceScreen
        val presenceUserId = authState.session?.user?.id

        LaunchedEffect(lifecycleOwner, presenceScreen, presenceUserId) {
            // While the activity is resumed, track is called with the current screen; pausing
            // cancels it and resuming calls it again. When signed out, an empty user id is passed.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                visitorTracker.track(
                    screen = currentRoute.presenceScreen,
                    userId = authState.session?.user?.id.orEmpty()
                )
            }
        }

        // The crash reporter's user id follows sign-in and sign-out, and is set to an empty string
        // when there is no session.
        LaunchedEffect(presenceUserId) {
            FirebaseCrashlytics.getInstance().setUserId(authState.session?.user?.id.orEmpty())
        }

        // ── Analytics ────────────────────────────────────────────────────────
        LaunchedEffect(currentRoute.analyticsKey) {
            // One screen_view event is logged each time the route's analyticsKey changes, with
            // that key as the screen name.
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, currentRoute.analyticsKey)
            })
        }

        // ── Notify splash ────────────────────────────────────────────────────
        // Keeps the launch loader up for a minimum time, then lets it play its exit animation.
        LaunchedEffect(homeState.loading) {
            // The loader is released only once home data has finished loading, and only while the
            // loader is still shown.
            if (!homeState.loading && splashVisible) {
                // For example, if the minimum is 1500 ms and loading ends 400 ms after startedAt,
                // waitMillis is 1100 ms. If loading took longer than the minimum, the result is
                // zero or negative, and the loader is released without waiting.
                val waitMillis = splashMinimumDurationMillis - (SystemClock.elapsedRealtime() - startedAt)
                if (waitMillis > 0) kotlinx.coroutines.delay(waitMillis)
                loaderReleaseVisible = false
            }
        }
        // This runs once, after the first composition, so the loader starts hidden and animates
        // in.
        LaunchedEffect(Unit) {
            loaderReleaseVisible = true
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // MainContent changes currentRoute through onNavigate, which switches the saved-state
            // key along with the route.
            saveableStateHolder.SaveableStateProvider(currentRoute.stateKey) {
                MainContent(
                    homeState = homeState,
                    continueWatching = continueWatching,
                    favorites = favorites,
                    authState = authState,
                    versionCheckState = versionCheckState,
                    cacheActionState = cacheActionState,
                    activity = activity,
                    viewModel = tvViewModel,
                    currentRoute = currentRoute,
                    onNavigate = { currentRoute = it },
                    firebaseAnalytics = firebaseAnalytics
                )
            }
            // The logout alert stays up until consumeLogoutNotice clears the notice from
            // authState.
            authState.logoutNotice?.let { notice ->
                TvLogoutAlert(
                    message = notice,
                    onConfirm = tvViewModel::consumeLogoutNotice
                )
            }
            // The update dialog is shown whenever updateInfo is non-null, and goes away once
            // dismissUpdateDialog or the view model clears it.
            updateInfo?.let { info ->
                TvUpdateDialog(
                    updateInfo = info,
                    currentVersion = "0.2.31",
                    downloadState = updateDownloadState,
                    onUpdate = { tvViewModel.startUpdateDownload() },
                    onDismiss = tvViewModel::dismissUpdateDialog,
                    onOpenRelease = remember(activity, info) {
                        {
                            // If the release page URL is blank, the download URL is opened
                            // instead.
                            val releaseUrl = info.releasePageUrl.ifBlank { info.downloadUrl }
                            // Any exception from starting the view activity is caught and ignored,
                            // such as when no installed app can handle the URL, so the dialog
                            // simply stays open.
                            runCatching {
                                activity.startActivity(
                                    android.content.Intent(
                                        android.content.Intent.ACTION_VIEW,
                                        android.net.Uri.parse(releaseUrl)
                                    ).apply { addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK) }
                                )
                            }
                        }
                    }
                )
            }
            // The loader is drawn last inside the Box, so it covers the content and dialogs until
            // onExitFinished removes it.
            if (splashVisible) {
                SolneRoTvLaunchLoader(
                    visible = loaderReleaseVisible,
                    onExitFinished = {
                        splashVisible = false
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
