package me.solnero.tv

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
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.analytics.FirebaseAnalytics
import me.solnero.tv.data.ActiveVisitorTracker
import me.solnero.tv.data.TvAppVersionInfo
import me.solnero.tv.data.TvSessionStore
import me.solnero.tv.data.TvUpdateDownloadState
import me.solnero.tv.ui.SolneRoTvLaunchLoader
import me.solnero.tv.ui.TvLogoutAlert
import me.solnero.tv.ui.TvUpdateDialog

/**
 * The activity's whole Compose screen.
 *
 * Each state flow is collected only while the lifecycle is at least STARTED, so the screen
 * recomposes from the view model's latest values and never updates while stopped.
 */
@Composable
fun AppContent(activity: MainActivity) {
    val tvViewModel: TvViewModel = viewModel()

    val homeState = tvViewModel.state.collectAsStateWithLifecycle()
    val continueWatching = tvViewModel.continueWatching.collectAsStateWithLifecycle()
    val favorites = tvViewModel.favorites.collectAsStateWithLifecycle()
    val authState = tvViewModel.authState.collectAsStateWithLifecycle()
    val versionCheckState = tvViewModel.versionCheckState.collectAsStateWithLifecycle()
    val cacheActionState = tvViewModel.cacheActionState.collectAsStateWithLifecycle()
    val updateInfo: TvAppVersionInfo? by tvViewModel.updateInfo.collectAsStateWithLifecycle()
    val updateDownloadState: TvUpdateDownloadState by tvViewModel.updateDownloadState.collectAsStateWithLifecycle()
    // The launch loader's minimum display time is measured from this moment, which is fixed
    // for as long as this composition lives.
    val startedAt = remember { SystemClock.elapsedRealtime() }
    // launchLoaderVisible keeps the loader in the tree, and launchExitRequested starts its exit
    // animation; the loader is removed only after its exit animation finishes.
    val launchLoaderVisible = remember { mutableStateOf(true) }
    val launchExitRequested = remember { mutableStateOf(false) }

    // ── Navigation state ────────────────────────────────────────────────
    val currentRoute = remember { mutableStateOf<Route>(Route.Home) }
    // Saved UI state for each route is kept under that route's stateKey, so leaving a route
    // and coming back restores its rememberSaveable values.
    val saveableStateHolder = rememberSaveableStateHolder()
    val firebaseAnalytics = remember { FirebaseAnalytics.getInstance(activity) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val visitorTracker = remember { ActiveVisitorTracker(TvSessionStore(activity)) }

    // A newly added lifecycle observer is brought up to the current state, so ON_START fires
    // on first entry and again every time the activity returns to the foreground. Each of
    // those refreshes the domain config and the account library.
    DisposableEffect(lifecycleOwner, tvViewModel, effect = ObserverEffect(lifecycleOwner, tvViewModel))

    // These two values are the effect keys, so the tracking loop below restarts when the
    // screen or the signed-in user changes.
    val presenceScreen = currentRoute.value.getPresenceScreen()
    val presenceUserId = authState.value.session?.user?.id

    LaunchedEffect(lifecycleOwner, presenceScreen, presenceUserId) {
        trackVisitorPresence(lifecycleOwner, visitorTracker, authState, currentRoute)
    }

    // Release monitoring's user id follows sign-in and sign-out.
    LaunchedEffect(presenceUserId) {
        syncReleaseMonitoringUser(authState)
    }

    // ── Analytics ────────────────────────────────────────────────────────
    LaunchedEffect(currentRoute.value.analyticsKey) {
        // One screen_view event is logged each time the route's analyticsKey changes.
        trackScreen(firebaseAnalytics, currentRoute)
    }

    // ── Notify splash ────────────────────────────────────────────────────
    // Keeps the launch loader up for a minimum time, then lets it play its exit animation.
    LaunchedEffect(homeState.value.loading) {
        // The loader is released only once home data has finished loading, and only while the
        // loader is still shown.
        awaitLaunchExit(startedAt, homeState, launchLoaderVisible, launchExitRequested)
    }
    // This runs once, after the first composition, so a home load that never ends still
    // releases the loader.
    LaunchedEffect(Unit) {
        requestExitAfterDelay(launchExitRequested)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // MainContent changes currentRoute through routeState, which switches the saved-state
        // key along with the route.
        saveableStateHolder.SaveableStateProvider(currentRoute.value.getStateKey()) {
            MainContent(
                vm = tvViewModel,
                activity = activity,
                routeState = currentRoute,
                homeState = homeState,
                continueWatching = continueWatching,
                favorites = favorites,
                authState = authState,
                versionCheckState = versionCheckState,
                cacheActionState = cacheActionState,
                analytics = firebaseAnalytics,
            )
        }
        // The logout alert stays up until dismissLogoutNotice clears the notice from
        // authState.
        authState.value.logoutNotice?.let { notice ->
            TvLogoutAlert(
                message = notice,
                onDismiss = remember(tvViewModel) { DismissLogoutNoticeAction(tvViewModel) },
            )
        }
        // The update dialog is shown whenever updateInfo is non-null, and goes away once
        // dismissUpdate or the view model clears it.
        updateInfo?.let { info ->
            TvUpdateDialog(
                info = info,
                currentVersion = BuildConfig.VERSION_NAME,
                downloadState = updateDownloadState,
                onDismiss = remember(tvViewModel) { DismissUpdateAction(tvViewModel) },
                onUpdate = remember(tvViewModel) { StartOrContinueUpdateAction(tvViewModel) },
                // The fallback link opens the APK URL in another app, https only.
                onOpenFallback = remember(activity, info) { OpenUpdateUrlAction(activity, info) },
            )
        }
        // The loader is drawn last inside the Box, so it covers the content and dialogs until
        // onFinished removes it.
        if (launchLoaderVisible.value) {
            SolneRoTvLaunchLoader(
                exitRequested = launchExitRequested.value,
                onFinished = remember { HideLaunchLoaderAction(launchLoaderVisible) },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
