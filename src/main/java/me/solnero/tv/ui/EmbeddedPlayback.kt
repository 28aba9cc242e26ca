/*
 * Embeds a provider's web player page in a Compose TV screen and drives the page's first video
 * element with injected JavaScript. A WebView is built with restricted settings, loaded with an
 * autoplay query parameter, and wrapped in an AndroidView keyed on the source URL and a reload
 * counter. A polling effect runs the progress script, parses its result into progress or a
 * provider failure, and feeds onProgress, onEnded, the loading flag and the error overlay. The
 * lifecycle observer, the polling loop, the resume prompt and the WebView callbacks all share
 * per-source Compose state, so retrying by bumping reloadKey resets that state and creates a new
 * WebView. Remote keys become play, pause or toggle scripts, and every WebView goes through
 * releaseEmbeddedWebView, which tears it down only once.
 */
package me.solnero.tv.ui

import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.URI
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import me.solnero.tv.data.DomainConfigRepository
import me.solnero.tv.data.PlaybackSource

/**
 * Shows the embedded page with a header, a loading label, an optional resume button and an error
 * overlay. It reports progress through onProgress (position, duration in ms) and reports the end
 * of playback once per load through onEnded.
 */
@Composable
fun EmbeddedPlayback(
    source: PlaybackSource,
    title: String,
    resumePositionMs: Long,
    onProgress: (Long, Long) -> Unit,
    onEnded: () -> Unit,
    onBack: () -> Unit,
    onUseFallback: (() -> Unit)?,
) {
    // Keyed only on source.url, so it survives its own increments. Every state below that is also
    // keyed on it, along with the key() around the AndroidView, resets when the retry button bumps
    // it.
    var reloadKey by remember(source.url) { mutableIntStateOf(0) }
    // Set by the factory once the WebView is attached, and cleared on release or renderer loss.
    // Effects keyed on it stop or restart when it changes.
    var webView by remember(source.url, reloadKey) { mutableStateOf<WebView?>(null) }
    var loading by remember(source.url, reloadKey) { mutableStateOf(true) }
    var error by remember(source.url, reloadKey) { mutableStateOf<String?>(null) }
    // Kept as the raw state object so the activity callback and key handler can change it from
    // outside composition.
    val headerVisibleState = remember(source.url, reloadKey) { mutableStateOf(true) }
    var headerVisible by headerVisibleState
    // A counter bumped on each remote interaction. Every change restarts the header hide timer.
    val headerActivityState = remember(source.url, reloadKey) { mutableIntStateOf(0) }
    var headerActivity by headerActivityState
    // Becomes true on the first successful progress poll. The 30-second timeout checks it before
    // declaring that no video was found.
    var mediaReady by remember(source.url, reloadKey) { mutableStateOf(false) }
    // While true, the AndroidView is left out of composition entirely. Only the retry button
    // clears it.
    var rendererFailed by remember(source.url, reloadKey) { mutableStateOf(false) }
    // Stays 0 until a progress poll reports a finite positive duration. The resume-prompt decision
    // is recomputed from it.
    var mediaDurationMs by remember(source.url, reloadKey) { mutableStateOf(0L) }
    var endedReported by remember(source.url, reloadKey) { mutableStateOf(false) }
    val autoplayUrl = remember(source.url) { source.url.withAutoplay() }
    // A snapshot of the caller's position at load time, so later onProgress updates from the
    // caller do not move the resume target. A negative input becomes 0.
    val initialResumePositionMs = remember(source.url, reloadKey) { resumePositionMs.coerceAtLeast(0L) }
    // Keyed only on source.url, so the user's answer to the resume prompt survives retries of the
    // same server.
    var resumeAccepted by remember(source.url) { mutableStateOf(false) }
    // Short positions never prompt. For example, 3_000 ms starts as dismissed, while 120_000 ms
    // can prompt once the duration is known.
    var resumeDismissed by remember(source.url) {
        mutableStateOf(initialResumePositionMs < 5_000L)
    }
    // Starts true when there is nothing to resume, so no seek is attempted. Because it resets per
    // reload, an accepted resume is applied again after a retry.
    var initialResumeApplied by remember(source.url, reloadKey) {
        mutableStateOf(resumeDismissed)
    }
    // Recomputed on every recomposition. Before any progress arrives, mediaDurationMs is 0 when
    // passed to shouldOfferResumePrompt.
    val showResumePrompt = !resumeAccepted && !resumeDismissed &&
        shouldOfferResumePrompt(initialResumePositionMs, mediaDurationMs)
    val lifecycleOwner = LocalLifecycleOwner.current
    val crashlytics = remember { FirebaseCrashlytics.getInstance() }
    // Recreated per reload because the retry button it focuses is recreated too.
    val retryFocusRequester = remember(source.url, reloadKey) { FocusRequester() }
    val resumeFocusRequester = remember(source.url) { FocusRequester() }

    // Both handlers are built from the shared header states so WebView key events and remote
    // activity can show the header and restart its timer.
    val noteControlActivity = EmbeddedPlaybackControlActivityCallback(headerVisibleState, headerActivityState)
    val handleEmbeddedMediaEvent = EmbeddedPlaybackMediaKeyHandler(crashlytics, headerVisibleState, headerActivityState)

    // Tags crash reports while a source is open and clears the active flag on dispose. The server
    // name is truncated to 100 characters before logging.
    DisposableEffect(source.url, source.serverName, source.isFallback) {
        crashlytics.setCustomKey("player_webview_active", true)
        crashlytics.setCustomKey("", source.url.safeEmbeddedHost())
        crashlytics.log("TV embedded player opened: ${source.serverName.take(100)}")
        onDispose {
            crashlytics.setCustomKey("player_webview_active", false)
        }
    }

    // Re-registered whenever the WebView instance changes. With no WebView, nothing is observed.
    DisposableEffect(webView, lifecycleOwner) {
        val view = webView
        if (view == null) {
            onDispose {}
        } else {
            // Any exception in a lifecycle step is logged and recorded rather than rethrown into
            // the lifecycle dispatch.
            val observer = LifecycleEventObserver { _, event ->
                try {
                    when (event) {
                        Lifecycle.Event.ON_START,
                        Lifecycle.Event.ON_RESUME,
                            -> {
                            // Both ON_START and ON_RESUME land here. The resume script plays the
                            // video only if the pause script recorded it as playing, and it clears
                            // that flag, so the second call does nothing.
                            view.onResume()
                            view.evaluateJavascript(EmbedLifecycleResumeScript, null)
                        }
                        Lifecycle.Event.ON_STOP -> {
                            // Reads the position before pausing. The callback is asynchronous and
                            // may arrive after the pause script has run. Progress is saved only
                            // once the resume question is settled or playback is within 5 s of the
                            // target. For example, with a target of 600_000 the threshold is
                            // 595_000, so a fresh page at 12_000 does not overwrite the saved
                            // position.
                            view.evaluateJavascript(EmbedProgressScript) { result ->
                                val progress = parseEmbeddedPollResult(result) as? EmbeddedProgress
                                if (progress != null && (
                                        resumeAccepted || resumeDismissed ||
                                            progress.positionMs >= (initialResumePositionMs - 5_000L).coerceAtLeast(0L)
                                    )
                                ) {
                                    // Reaching the target counts as answering the prompt, so it is
                                    // settled without a seek.
                                    if (!resumeAccepted && !resumeDismissed &&
                                        progress.positionMs >= (initialResumePositionMs - 5_000L).coerceAtLeast(0L)
                                    ) {
                                        resumeDismissed = true
                                        initialResumeApplied = true
                                    }
                                    onProgress(progress.positionMs, progress.durationMs)
                                }
                            }
                            // Records whether the video was playing, pauses it, and then pauses
                            // the WebView itself.
                            view.evaluateJavascript(EmbedLifecyclePauseScript, null)
                            view.onPause()
                        }
                        else -> Unit
                    }
                } catch (throwable: Exception) {
                    crashlytics.log("TV embedded lifecycle callback failed")
                    crashlytics.recordException(throwable)
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
    }

    // Each activity bump cancels and restarts this effect. The header is shown, and 6 s later it
    // is hidden unless the counter changed in the meantime.
    LaunchedEffect(source.url, reloadKey, headerActivity) {
        val activity = headerActivity
        headerVisible = true
        delay(6_000)
        // Hide the header only if no remote activity happened during the delay.
        if (activity == headerActivity) {
            headerVisible = false
        }
    }

    // The 100 ms delay gives the overlay time to compose the retry button. Focus failures are
    // ignored because the button may not be attached yet.
    LaunchedEffect(error) {
        if (error != null) {
            delay(100)
            try {
                retryFocusRequester.requestFocus()
            } catch (ignored: Exception) {
            }
        }
    }

    // Focuses the resume button when it appears. When it goes away without an error, focus returns
    // to the WebView so remote keys reach its key listener.
    LaunchedEffect(showResumePrompt) {
        if (showResumePrompt) {
            delay(250)
            runCatching { resumeFocusRequester.requestFocus() }
        } else if (error == null) {
            delay(60)
            webView?.requestFocus()
        }
    }

    // Once the duration is known and the prompt would not be offered, the question is settled as
    // dismissed, which lets progress reporting start without a seek.
    LaunchedEffect(mediaDurationMs) {
        if (!resumeAccepted && !resumeDismissed && mediaDurationMs > 0L &&
            !shouldOfferResumePrompt(initialResumePositionMs, mediaDurationMs)
        ) {
            resumeDismissed = true
            initialResumeApplied = true
        }
    }

    // Give up if the page has not exposed a playable video within 30 seconds.
    LaunchedEffect(webView, source.url, reloadKey, error) {
        // Because error is a key, clearing it (for example by a later successful poll) restarts
        // the full 30-second window. Any key change cancels the pending delay.
        if (webView != null && error == null) {
            delay(30_000)
            if (!mediaReady && error == null) {
                loading = false
                error = "Máy chủ đã mở trang nhưng không tìm thấy video để phát."
                crashlytics.log("TV embedded player timed out waiting for a video element")
            }
        }
    }

    // Restarts when resumeAccepted turns true, so pendingInitialResume is recomputed from the new
    // answer.
    LaunchedEffect(webView, source.url, reloadKey, resumeAccepted) {
        val view = webView ?: return@LaunchedEffect
        // Keep re-applying autoplay until the provider exposes a video element, then poll less often.
        var autoplayPending = true
        // A seek is pending only if the user accepted and the seek has not yet succeeded in this
        // load.
        var pendingInitialResume = resumeAccepted && !initialResumeApplied
        var resumeAttempts = 0
        while (isActive) {
            // Polls every second while autoplay or the seek is pending, and every
            // EmbeddedProgressIntervalMs afterwards. The delay comes before the first poll.
            delay(if (!pendingInitialResume && !autoplayPending) EmbeddedProgressIntervalMs else 1_000L)
            try {
                // autoplayPending is cleared only inside the asynchronous progress callback, so
                // one extra autoplay call can go out after the video appears.
                if (autoplayPending) view.evaluateJavascript(EmbedAutoplayScript, null)
                // Retry the seek until the video duration is available, at most 8 times.
                if (pendingInitialResume) {
                    // Post-increment means attempts 0 through 7 run the script. On the ninth pass
                    // the loop gives up and marks the seek as applied so it stops retrying.
                    if (resumeAttempts++ < 8) {
                        // The script returns false until the video reports a finite positive
                        // duration. The JSON-encoded true arrives as the string "true".
                        view.evaluateJavascript(embedResumeScript(initialResumePositionMs)) { result ->
                            if (result == "true") {
                                pendingInitialResume = false
                                initialResumeApplied = true
                            }
                        }
                    } else {
                        pendingInitialResume = false
                        initialResumeApplied = true
                    }
                }
                view.evaluateJavascript(EmbedProgressScript) { result ->
                    try {
                        when (val parsed = parseEmbeddedPollResult(result)) {
                            is EmbeddedProgress -> {
                                // Any valid progress clears an existing error, including the
                                // timeout message, which hides the overlay again.
                                autoplayPending = false
                                mediaReady = true
                                mediaDurationMs = parsed.durationMs
                                loading = false
                                error = null
                                if (!resumeAccepted && !resumeDismissed &&
                                    parsed.positionMs >= (initialResumePositionMs - 5_000L).coerceAtLeast(0L)
                                ) {
                                    // Playback is already at or beyond the requested position, so
                                    // the resume prompt is no longer needed.
                                    resumeDismissed = true
                                    initialResumeApplied = true
                                }
                                // Uses the same gate as the ON_STOP save, so a new page starting
                                // near 0 does not overwrite the saved position before the resume
                                // is settled.
                                if (resumeAccepted || resumeDismissed ||
                                    parsed.positionMs >= (initialResumePositionMs - 5_000L).coerceAtLeast(0L)
                                ) {
                                    onProgress(parsed.positionMs, parsed.durationMs)
                                }
                                // endedReported resets only with a reload, so onEnded fires once
                                // per load even though polling continues.
                                if (parsed.ended && !endedReported) {
                                    endedReported = true
                                    onEnded()
                                }
                            }
                            is EmbeddedFailure -> {
                                // error is not a key of this loop, so polling keeps running. A
                                // later valid progress poll can clear this error.
                                autoplayPending = false
                                loading = false
                                error = embeddedProviderErrorMessage(parsed.code)
                                // The provider code is truncated to 40 characters before it goes
                                // into crash keys and logs.
                                crashlytics.setCustomKey(
                                    "player_webview_provider_error",
                                    parsed.code.take(40),
                                )
                                crashlytics.log("TV embedded provider reported error ${parsed.code.take(40)}")
                            }
                            // An empty or unparsable result means the page has no usable video
                            // yet. It changes nothing and the next poll tries again.
                            null -> Unit
                        }
                    } catch (throwable: Exception) {
                        crashlytics.log("TV embedded progress callback failed")
                        crashlytics.recordException(throwable)
                    }
                }
            } catch (throwable: Exception) {
                // Stop polling once the WebView no longer accepts scripts.
                crashlytics.log("TV embedded JavaScript bridge failed")
                crashlytics.recordException(throwable)
                // Retrying bumps reloadKey, which restarts this effect with a new WebView.
                error = "Trình phát web không còn phản hồi. Hãy thử tải lại."
                loading = false
                return@LaunchedEffect
            }
        }
    }

    // Layers are drawn in order: the WebView, then the header, the loading label, the resume
    // button and the error overlay, each above the previous one.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (!rendererFailed) {
            // key() forces a new AndroidView and factory call for each URL or reload, and
            // onRelease runs for the old one.
            key(source.url, reloadKey) {
                AndroidView(
                    factory = { context ->
                        FrameLayout(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                            val view = try {
                                // The loading callback is ignored once an error exists, so page
                                // events cannot bring the loading label back over the overlay.
                                createEmbeddedWebView(
                                    context,
                                    autoplayUrl,
                                    { isLoading -> if (error == null) loading = isLoading },
                                    { message ->
                                        loading = false
                                        error = message
                                        crashlytics.log("TV embedded player error on ${source.serverName.take(100)}")
                                    },
                                    { message -> crashlytics.log(message) },
                                    { crashed ->
                                        rendererFailed = true
                                        // Clearing webView stops the polling and lifecycle
                                        // effects, and rendererFailed removes the AndroidView from
                                        // composition.
                                        webView = null
                                        crashlytics.log("TV embedded renderer gone, crashed=$crashed")
                                    },
                                    { noteControlActivity() },
                                    { eventView, event -> handleEmbeddedMediaEvent(eventView, event) },
                                )
                            } catch (throwable: Exception) {
                                // A creation failure leaves a non-null error, which shows the
                                // overlay with its retry button.
                                loading = false
                                error = ""
                                crashlytics.log("TV embedded WebView creation failed")
                                crashlytics.recordException(throwable)
                                null
                            }
                            // The view is added and published only when creation succeeded.
                            if (view != null) {
                                addView(view)
                                webView = view
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { container ->
                        // Detach and release the WebView when it leaves the composition.
                        val view = container.getChildAt(0) as? WebView
                        if (webView === view) webView = null
                        if (view != null) {
                            // The view is removed from the container before release. Release
                            // checks the marker tag, so a view already released after renderer
                            // loss is not torn down twice.
                            container.removeView(view)
                            releaseEmbeddedWebView(view)
                        }
                        container.removeAllViews()
                    },
                    update = { container ->
                        // Re-adopt the live WebView unless it has already been released.
                        val view = container.getChildAt(0) as? WebView
                        if (!rendererFailed && view != null && view.tag !== ReleasedWebViewMarker) {
                            // onRelease or the renderer callback may have cleared webView. A
                            // recomposition re-adopts the view still attached, unless the renderer
                            // failed or the view carries the release marker.
                            webView = view
                            view.keepScreenOn = true
                        }
                    },
                )
            }
        }

        // The header is hidden whenever the error overlay is showing.
        if (headerVisible && error == null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.88f), Color.Transparent)))
                    .padding(horizontal = 42.dp, vertical = 25.dp),
            ) {
                Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Fallback servers get a highlighted label. The second line names the server
                // either way.
                Text(
                    if (source.isFallback) "Đang dùng máy chủ dự phòng: ${source.serverName}"
                    else "" + source.serverName,
                    color = if (source.isFallback) Color(0xFFFFC857) else Color.White.copy(alpha = 0.75f),
                    fontSize = 12.sp,
                )
            }
        }

        // Shown only while a page load is in progress and no error exists.
        if (loading && error == null) {
            Text(
                "" + source.serverName + "",
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        if (showResumePrompt && error == null) {
            // Accepting resets initialResumeApplied and tries the seek at once. If the script
            // returns false, the polling loop, restarted by the resumeAccepted change, retries it.
            Button(
                onClick = {
                    resumeAccepted = true
                    initialResumeApplied = false
                    webView?.evaluateJavascript(embedResumeScript(initialResumePositionMs)) { result ->
                        if (result == "true") initialResumeApplied = true
                    }
                    webView?.focusEmbeddedPlayer()
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 42.dp, bottom = 78.dp)
                    .focusRequester(resumeFocusRequester),
                colors = ButtonDefaults.colors(
                    containerColor = Color.White.copy(alpha = 0.92f),
                    contentColor = Color(0xFF151515),
                    focusedContainerColor = Color.White,
                    focusedContentColor = Color.Black,
                ),
                shape = ButtonDefaults.shape(RoundedCornerShape(5.dp)),
                contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 15.dp, bottom = 12.dp),
            ) {
                // The label shows the snapshot target formatted by formatEmbeddedTime.
                Text(
                    "" + initialResumePositionMs.formatEmbeddedTime(),
                    color = Color.Black,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(10.dp))
                Icon(Icons.Filled.PlayArrow, null, Modifier.size(24.dp), tint = Color.Black)
            }
        }

        // The overlay covers the player with the server name, the error message and its action
        // buttons.
        error?.let {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.94f))
                    .padding(horizontal = 80.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("" + source.serverName, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(it, color = Color.White.copy(alpha = 0.68f), fontSize = 14.sp)
                Spacer(Modifier.height(22.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Retry clears the error, shows loading, re-enables the renderer and bumps
                    // reloadKey. That resets all reload-keyed state and builds a new WebView.
                    PlayerActionButton(
                        label = "Thử lại server này",
                        modifier = Modifier.focusRequester(retryFocusRequester),
                        onClick = { error = null; loading = true; rendererFailed = false; reloadKey++ },
                    )
                    // The server-switch button appears only when the caller supplies a fallback.
                    if (onUseFallback != null) {
                        PlayerActionButton("Đổi server", onClick = onUseFallback)
                    }
                    PlayerActionButton("", onClick = onBack)
                }
            }
        }
    }
}

/**
 * Shows the header and bumps the counter, which restarts the hide timer in EmbeddedPlayback.
 */
internal fun noteControlActivity(headerVisible: MutableState<Boolean>, headerActivity: MutableIntState) {
    headerVisible.value = true
    headerActivity.intValue++
}

/**
 * Returns false for keys that embeddedRemoteAction maps to NONE, so they pass through to normal
 * handling. Every phase of a mapped key is consumed, but only the first ACTION_DOWN, with
 * repeatCount 0, runs a script.
 */
internal fun handleEmbeddedMediaEvent(
    crashlytics: FirebaseCrashlytics,
    headerVisible: MutableState<Boolean>,
    headerActivity: MutableIntState,
    view: WebView,
    event: KeyEvent,
): Boolean {
    val action = embeddedRemoteAction(event.keyCode)
    if (action == EmbeddedRemoteAction.NONE) return false
    // Every phase of a remote-control press belongs to the player. Do not pass the matching
    // ACTION_UP or a later repeat to the host Activity after the first press toggles the video.
    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
        noteControlActivity(headerVisible, headerActivity)
        val script = when (action) {
            EmbeddedRemoteAction.TOGGLE_PLAYBACK -> embeddedRemoteScript("toggle")
            EmbeddedRemoteAction.PLAY -> embeddedRemoteScript("play")
            EmbeddedRemoteAction.PAUSE -> embeddedRemoteScript("pause")
            // NONE was already returned above. This branch exists only to keep the when
            // exhaustive.
            EmbeddedRemoteAction.NONE -> return false
        }
        // A script failure is logged and recorded, and the key is still reported as consumed.
        try {
            view.evaluateJavascript(script, null)
        } catch (throwable: Exception) {
            crashlytics.log("TV embedded media key failed")
            crashlytics.recordException(throwable)
        }
    }
    return true
}

/**
 * A pill-shaped TV button that turns solid white when focused, used for the overlay actions.
 */
@Composable
private fun PlayerActionButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = ButtonDefaults.shape(RoundedCornerShape(50)),
        colors = ButtonDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.16f),
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 9.dp),
    ) {
        Text(label, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Posting defers the focus request until the current click handling finishes.
 */
private fun View.focusEmbeddedPlayer() {
    post { requestFocus() }
}

/**
 * Builds and configures the WebView, installs its clients and starts loading initialUrl. Each
 * callback reports page state back to EmbeddedPlayback.
 */
private fun createEmbeddedWebView(
    context: Context,
    initialUrl: String,
    onLoading: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onDiagnostic: (String) -> Unit,
    onRendererGone: (Boolean) -> Unit,
    onRemoteActivity: () -> Unit,
    onMediaKeyEvent: (WebView, KeyEvent) -> Boolean,
): WebView {
    // The lowercased host of the first URL, or empty when parsing fails or there is no host.
    // Navigation and SSL decisions compare hosts against it.
    val primaryHost = runCatching { URI(initialUrl).host.orEmpty().lowercase() }.getOrDefault("")
    // Diagnostics are de-duplicated and capped per WebView.
    val reportedDiagnostics = mutableSetOf<String>()
    val runtime = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage() else null
    // Records the clock, time zone, automatic-time setting and, on API 26 and later, the WebView
    // package name and version. Each field is truncated before it is joined.
    reportDiagnostic(
        reportedDiagnostics,
        onDiagnostic,
        "runtime epoch_s=${System.currentTimeMillis() / 1_000} timezone=${TimeZone.getDefault().id.take(50)} auto_time=${Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 0)}" +
            "" + "${runtime?.packageName.orEmpty().take(80)}/${runtime?.versionName.orEmpty().take(50)}",
    )
    return EmbeddedTvWebView(context, onRemoteActivity).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setBackgroundColor(android.graphics.Color.BLACK)
        isFocusable = true
        isFocusableInTouchMode = true
        keepScreenOn = true
        // Every key event reaching the WebView goes to the media handler, whose result decides
        // whether the event is consumed.
        setOnKeyListener { view, _, event -> onMediaKeyEvent(view as WebView, event) }
        settings.apply {
            // JavaScript and DOM storage are needed for the page's player, and playback may start
            // without a user gesture. Mixed content, file and content access, and new windows are
            // all disallowed.
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            builtInZoomControls = false
            displayZoomControls = false
            userAgentString = userAgentString + ""
            cacheMode = WebSettings.LOAD_DEFAULT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }
        // Cookies are accepted globally here, and third-party cookies are enabled for this view
        // once the clients are installed.
        CookieManager.getInstance().setAcceptCookie(true)
        webChromeClient = object : android.webkit.WebChromeClient() {
            // Page dialogs are cancelled and returning true means none is shown. Only the source
            // host is reported, never the dialog text.
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: android.webkit.JsResult?,
            ): Boolean {
                reportDiagnostic(reportedDiagnostics, onDiagnostic, "blocked dialog type=alert source=${url.orEmpty().safeEmbeddedHost()}")
                result?.cancel()
                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: android.webkit.JsResult?,
            ): Boolean {
                reportDiagnostic(reportedDiagnostics, onDiagnostic, "blocked dialog type=confirm source=${url.orEmpty().safeEmbeddedHost()}")
                result?.cancel()
                return true
            }

            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?,
            ): Boolean {
                reportDiagnostic(reportedDiagnostics, onDiagnostic, "blocked dialog type=prompt source=${url.orEmpty().safeEmbeddedHost()}")
                result?.cancel()
                return true
            }

            // Error-level console messages are reported by the host of their source only, and the
            // default handling still runs.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                val message = consoleMessage?.message().orEmpty()
                when {
                    message.contains("") -> {
                        reportDiagnostic(reportedDiagnostics, onDiagnostic, "console provider_error=101102")
                        onError(embeddedProviderErrorMessage(""))
                    }
                    consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.ERROR -> {
                        val host = consoleMessage.sourceId().safeEmbeddedHost()
                        reportDiagnostic(reportedDiagnostics, onDiagnostic, "console error source=$host")
                    }
                }
                return super.onConsoleMessage(consoleMessage)
            }
        }
        webViewClient = object : WebViewClient() {
            // Page start and finish toggle the loading flag. Finishing also tries autoplay once,
            // before the polling loop's first pass.
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                onLoading(true)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                onLoading(false)
                if (view != null) {
                    try {
                        view.evaluateJavascript(EmbedAutoplayScript, null)
                    } catch (throwable: Exception) {
                        // A failed script call at page finish is shown to the user as an error.
                        onError("Không thể khởi động video trên máy chủ này.")
                    }
                }
            }

            // Returning true blocks the navigation. Requests with no URL and non-https schemes are
            // blocked, subframes may navigate freely, and the main frame may stay only on
            // primaryHost. For example, with primaryHost "a.example", a main-frame jump to
            // "b.example" is blocked.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return true
                if (!uri.scheme.equals("https", true)) return true
                // Allow subframes and same-host top-level navigation; block everything else.
                if (request.isForMainFrame == false) return false
                val host = uri.host.orEmpty().lowercase()
                return host != primaryHost
            }

            // Every failed resource is recorded as a diagnostic, subject to the de-duplication
            // cap, but only a main-frame failure becomes a user-facing error.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                val host = request?.url?.toString().orEmpty().safeEmbeddedHost().ifBlank { "unknown" }
                val code = error?.errorCode ?: 0
                val mainFrame = request?.isForMainFrame == true
                reportDiagnostic(
                    reportedDiagnostics,
                    onDiagnostic,
                    "resource error host=$host code=$code main=$mainFrame",
                )
                if (request?.isForMainFrame == true) {
                    onError(error?.description?.toString() ?: "Trang phát không phản hồi.")
                }
            }

            // Only statuses of 400 and above are considered, and only a main-frame failure
            // interrupts playback with an error.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                val status = errorResponse?.statusCode ?: 0
                if (status >= 400) {
                    val host = request?.url?.toString().orEmpty().safeEmbeddedHost().ifBlank { "unknown" }
                    val mainFrame = request?.isForMainFrame == true
                    reportDiagnostic(
                        reportedDiagnostics,
                        onDiagnostic,
                        "resource http host=$host status=$status main=$mainFrame",
                    )
                    if (request?.isForMainFrame == true) {
                        onError("" + status + ".")
                    }
                }
            }

            // The load is always cancelled and never allowed to proceed. The failure is recorded
            // as a diagnostic before the host check decides whether to raise an error.
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                val host = error?.url.orEmpty().safeEmbeddedHost()
                val primary = error?.primaryError ?: -1
                reportDiagnostic(
                    reportedDiagnostics,
                    onDiagnostic,
                    "resource ssl host=${host.ifBlank { "unknown" }} error=$primary",
                )
                handler?.cancel()
                if (host == primaryHost || host.endsWith("") || host.endsWith(".jwplayer.com")) {
                    onError("")
                }
            }

            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?,
            ): Boolean {
                // Returning true from this method keeps the app process alive after the renderer
                // dies. The callbacks mark the renderer as failed, and the posted release skips
                // calls that need a live renderer.
                onRendererGone(detail?.didCrash() == true)
                onError(
                    if (detail?.didCrash() == true)
                        ""
                    else
                        "",
                )
                // Detach the dead WebView from its container and release it on the next frame.
                if (view != null) {
                    view.post {
                        (view.parent as? ViewGroup)?.removeView(view)
                        releaseEmbeddedWebView(view, rendererGone = true)
                    }
                }
                return true
            }
        }
        // Lets frames inside the embed keep their own cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        // Sends a Referer built from DomainConfigRepository.webBaseUrl with a slash appended.
        loadUrl(initialUrl, mapOf("Referer" to DomainConfigRepository.webBaseUrl.trimEnd(*charArrayOf()) + "/"))
        requestFocus()
    }
}

/** Marks a WebView that releaseEmbeddedWebView has already torn down, so it is released once. */
private object ReleasedWebViewMarker

/**
 * Keeps at most 16 distinct messages per WebView and drops duplicates. Once 16 are stored, every
 * new message is dropped. For example, the 17th distinct message is ignored.
 */
private fun reportDiagnostic(
    reported: MutableSet<String>,
    onDiagnostic: (String) -> Unit,
    message: String,
) {
    if (reported.size >= 16 || !reported.add(message)) return
    onDiagnostic(message)
}

/**
 * The marker tag makes this a no-op on the second call. With a live renderer the view is stopped,
 * paused, detached from its clients and blanked before children are removed and it is destroyed.
 * After renderer loss, only removal and destroy run. Each step is isolated so one failure does not
 * skip the rest.
 */
private fun releaseEmbeddedWebView(view: WebView, rendererGone: Boolean = false) {
    if (view.tag === ReleasedWebViewMarker) return
    view.tag = ReleasedWebViewMarker
    view.keepScreenOn = false
    if (!rendererGone) {
        ignoreWebViewFailure { view.stopLoading() }
        ignoreWebViewFailure { view.onPause() }
        ignoreWebViewFailure { view.webChromeClient = null }
        ignoreWebViewFailure { view.webViewClient = WebViewClient() }
        ignoreWebViewFailure { view.loadUrl("about:blank") }
        ignoreWebViewFailure { view.clearHistory() }
    }
    ignoreWebViewFailure { view.removeAllViews() }
    ignoreWebViewFailure { view.destroy() }
}

/**
 * Swallows Exception only. Errors still propagate.
 */
private inline fun ignoreWebViewFailure(operation: () -> Unit) {
    try {
        operation()
    } catch (ignored: Exception) {
    }
}

/**
 * appendQueryParameter adds another autoplay parameter rather than replacing an existing one.
 */
private fun String.withAutoplay(): String =
    Uri.parse(this).buildUpon().appendQueryParameter("autoplay", "1").build().toString()

/**
 * The position becomes fractional seconds, for example 90_500 ms becomes 90.5. The script seeks
 * only when the video is more than 5 s away from that point, starts playback and swallows a
 * rejected play promise.
 */
private fun embedResumeScript(positionMs: Long): String {
    val seconds = positionMs.coerceAtLeast(0L) / 1_000.0
    return """
        (function() {
          try {
            const video = document.querySelector('video');
            if (!video || !Number.isFinite(video.duration) || video.duration <= 0) return false;
            if (Math.abs(video.currentTime - $seconds) > 5) video.currentTime = $seconds;
            const result = video.play();
            if (result && result.catch) result.catch(function() {});
            return true;
          } catch (_) {
            return false;
          }
        })();
    """.trimIndent()
}

/**
 * Splits into whole hours, minutes and seconds, and chooses the hours form only at one hour or
 * more. For example, 3_725_000 ms is 3725 s, which gives 1, 2 and 5.
 */
private fun Long.formatEmbeddedTime(): String {
    val totalSeconds = coerceAtLeast(0L) / 1_000L
    val hours = totalSeconds / 3_600L
    val minutes = totalSeconds % 3_600L / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        "".format(hours, minutes, seconds)
    } else {
        "".format(minutes, seconds)
    }
}

/**
 * Any action other than "play" or "pause" becomes a toggle based on the video's paused state.
 */
private fun embeddedRemoteScript(action: String): String {
    val operation = when (action) {
        "play" -> "video.play();"
        "pause" -> "video.pause();"
        else -> "if (video.paused) video.play(); else video.pause();"
    }
    return """
        (function() {
          try {
            const video = document.querySelector('video');
            if (!video) return false;
            $operation
            return true;
          } catch (_) {
            return false;
          }
        })();
    """.trimIndent()
}

/**
 * Acts only on the first video element. It returns false when there is none, and swallows a
 * rejected play promise.
 */
private const val EmbedAutoplayScript = """
    (function() {
      try {
        const video = document.querySelector('video');
        if (!video) return false;
        const result = video.play();
        if (result && result.catch) result.catch(function() {});
        return true;
      } catch (_) {
        return false;
      }
    })();
"""

/**
 * Stores whether the video was playing in a window flag that the resume script reads and clears.
 */
private const val EmbedLifecyclePauseScript = """
    (function() {
      try {
        const video = document.querySelector('video');
        if (!video) return;
        window.__solneRoResumeOnForeground = !video.paused && !video.ended;
        video.pause();
      } catch (_) {}
    })();
"""

private const val EmbedLifecycleResumeScript = """
    (function() {
      try {
        const video = document.querySelector('video');
        const shouldResume = window.__solneRoResumeOnForeground === true;
        window.__solneRoResumeOnForeground = false;
        if (video && shouldResume) {
          const result = video.play();
          if (result && result.catch) result.catch(function() {});
        }
      } catch (_) {}
    })();
"""

/**
 * Visible error text in the listed nodes takes priority and is returned as a failure carrying a
 * standalone six-digit number starting with 10, or "provider". Otherwise it returns pipe-separated
 * current ms, duration ms, ended flag and paused flag, or an empty string when there is no video
 * or its duration is not finite and positive.
 */
private const val EmbedProgressScript = """
    (function() {
      try {
        const errorNodes = document.querySelectorAll(
          '.jw-error-msg, .jw-error-text, .jw-error-code, [data-testid="error-message"]'
        );
        for (const node of errorNodes) {
          const style = window.getComputedStyle(node);
          const visible = node.getClientRects().length > 0 &&
            style.display !== 'none' && style.visibility !== 'hidden';
          const text = (node.innerText || node.textContent || '').trim();
          if (visible && text) {
            const code = (text.match(/\b10[0-9]{4}\b/) || [])[0] || 'provider';
            return 'E|' + code;
          }
        }
        const video = document.querySelector('video');
        if (!video || !Number.isFinite(video.duration) || video.duration <= 0) return '';
        return 'P|' + Math.floor(video.currentTime * 1000) + '|' +
          Math.floor(video.duration * 1000) + '|' + (video.ended ? '1' : '0') + '|' +
          (video.paused ? '1' : '0');
      } catch (_) {
        return '';
      }
    })();
"""

private const val EmbeddedPlayerLogTag = "SolneRoEmbedded"
/**
 * The polling period once autoplay and any seek are done.
 */
private const val EmbeddedProgressIntervalMs = 15_000L

internal fun parseEmbeddedPollResult(rawResult: String?): EmbeddedPollResult? {
    // evaluateJavascript hands back the script result JSON-encoded.
    val safe = rawResult
        ?.removeSurrounding("\"")
        ?.replace("\\\"", "\"")
        ?.trim()
        .orEmpty()
    // The limit keeps the result to at most five fields.
    val parts = safe.split(*charArrayOf(), limit = 5)
    // The first field is checked against the failure marker and then the progress marker. A
    // failure keeps its second field as the code, or "provider" when it is blank or absent.
    // Progress needs a parsable position of 0 or more and a duration above 0, so a duration of 0
    // yields null. Anything else yields null.
    return when {
        parts.firstOrNull() == "" ->
            EmbeddedFailure(parts.getOrNull(1)?.takeIf(String::isNotBlank) ?: "provider")
        parts.firstOrNull() == "" -> {
            val position = parts.getOrNull(1)?.toLongOrNull()
            val duration = parts.getOrNull(2)?.toLongOrNull()
            if (position == null || duration == null || duration <= 0L || position < 0L) null
            else EmbeddedProgress(
                positionMs = position,
                durationMs = duration,
                ended = parts.getOrNull(3) == "1",
                paused = parts.getOrNull(4) == "1",
            )
        }
        else -> null
    }
}

/**
 * One code gets its specific message and every other code gets the general one.
 */
internal fun embeddedProviderErrorMessage(code: String): String =
    if (code == "") {
        "Máy chủ không tải được thành phần phát video (mã 101102). Hãy thử lại hoặc dùng máy chủ dự phòng."
    } else {
        ""
    }

/**
 * Only the lowercased host reaches logs, never the path or query. It becomes empty on parse
 * failure and is capped at 100 characters.
 */
private fun String.safeEmbeddedHost(): String =
    runCatching { URI(this).host.orEmpty().lowercase() }.getOrDefault("").take(100)
