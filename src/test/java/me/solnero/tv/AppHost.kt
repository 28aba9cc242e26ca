/*
 * The device side of the run command and the app tests: the stub server, with a runtime domain
 * config that points at it cached as the app's last-known-good one (written to the app's
 * runtime_domain_config preferences before Robolectric creates SolneRoTvApplication, as a previous
 * run would have left it); then MainActivity under a paused looper whose clock moves with the wall
 * clock, remote-control keys, the device's download manager, and readings of the screen: its
 * texts, the current route, a PNG. Needs @LazyApplication(ON), @LooperMode(PAUSED) and
 * @GraphicsMode(NATIVE) on the test (a sandbox apart from the screen tests), and one launch per
 * sandbox: the app's singletons outlive a test.
 */
package me.solnero.tv

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadows.ShadowChoreographer
import stubs.server.StubServer

internal class AppHost {
    val stub: StubServer = shared
    lateinit var activity: Activity
    private var crash: Throwable? = null
    private val fetching = mutableSetOf<Long>()
    private var synced = 0L
    // The keys' device: a TV remote, a D-pad with keys that is not virtual (its id is not negative).
    private val remote = InputDevice.Builder().setId(1).setName("remote")
        .setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()

    init {
        // A config the stub hands out for its own address, stored as the last-known-good one.
        val config = JSONObject(URL("${stub.baseUrl}/client-config").readText()).getJSONObject("data").toString()
        val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("me.solnero.tv-dataDir").toFile()
        val xml = config.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        File(dataDir, "shared_prefs").apply { mkdirs() }.resolve("runtime_domain_config.xml").writeText(
            "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n" +
                "    <string name=\"last_known_good_verified\">$xml</string>\n</map>\n",
        )
        // The device's last resort for an uncaught exception: the app has crashed.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crash = error }
        registerStandInDecoders()
        // Frames come only as the clock moves, which idle() moves with the wall clock.
        ShadowChoreographer.setPaused(true)
    }

    // The application is created here, after the cache is on the device's disk.
    fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        activity = it
        synced = System.currentTimeMillis()
    }

    // Runs the app for real time: the main looper's clock keeps up with the wall clock in frame
    // steps, so network answers arrive, delays elapse and animations play in their order. It runs
    // 100 ms ahead, so frames come before the coroutine delays (wall-clock timers) that wait for
    // them, as on a device where drawing a frame takes no time.
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            crash?.let { throw AssertionError("the app crashed", it) }
            playDownloadManager()
            // The window manager's part: the activity's window has focus again once dialogs are gone.
            val decor = activity.window.decorView
            if (windows().last() === decor && !decor.hasWindowFocus()) {
                (decor.parent as? ViewRootImpl)?.let { Shadow.extract<ShadowViewRootImpl>(it).callWindowFocusChanged(true) }
            }
            val target = System.currentTimeMillis() + 100
            while (synced < target) {
                val step = minOf(16, target - synced)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
                synced += step
                // A device lays Compose out in every frame it draws; nothing draws here, so layout
                // runs now (else a focus scroll chases stale positions to the end of the page).
                @OptIn(ExperimentalComposeUiApi::class) composeViews().forEach { (it as RootForTest).measureAndLayoutForTest() }
            }
            Thread.sleep(8)
        } while (System.currentTimeMillis() < end)
    }

    // Runs the app until the condition holds; fails after the timeout.
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; on screen: ${texts()}" }
            idle(100)
        }
    }

    // Clicks the clickable element that shows the text or icon label (a remote's OK on it).
    fun click(text: String) {
        composeViews().flatMap { (it as RootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
            .filter { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } ||
                    text in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }
            .firstNotNullOf { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle(500)
    }

    fun press(code: Int) {
        dispatch(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatch(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    fun type(text: String) {
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).forEach(::dispatch)
    }

    // Keys go to the topmost window, as on the device (a dialog above the activity takes them). As a
    // view root does, a D-pad key that nothing handles while no view has focus restores the window's
    // default focus.
    private fun dispatch(event: KeyEvent) {
        Shadow.extract<ShadowInputEvent>(event).setDevice(remote)
        val window = windows().last()
        if (!window.dispatchKeyEvent(event) && event.action == KeyEvent.ACTION_DOWN &&
            event.keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT && window.findFocus() == null
        ) window.restoreDefaultFocus()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The device's download manager: fetches each enqueued request into its destination file,
    // handing the bytes on in twenty parts over three seconds, as a slow network would.
    private fun playDownloadManager() {
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        for (id in 0L..manager.requestCount) {
            val request = shadowOf(manager.getRequest(id) ?: continue)
            if (!fetching.add(id)) continue
            println("download manager: fetching ${request.uri}")
            Thread {
                runCatching {
                    val bytes = URL(request.uri.toString()).readBytes()
                    request.totalSize = bytes.size.toLong()
                    request.status = DownloadManager.STATUS_RUNNING
                    File(request.destination.path!!).outputStream().use { file ->
                        for (part in 1..20) {
                            Thread.sleep(150)
                            file.write(bytes, bytes.size * (part - 1) / 20, bytes.size * part / 20 - bytes.size * (part - 1) / 20)
                            request.bytesSoFar = bytes.size * part / 20L
                        }
                    }
                    request.status = DownloadManager.STATUS_SUCCESSFUL
                }.onFailure { request.status = DownloadManager.STATUS_FAILED }
            }.start()
        }
    }

    // Activities the app started; the device's settings screen for installing unknown apps is
    // played by allowing this app at once.
    fun startedActivities(): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        .onEach { if (it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(activity.packageManager).setCanRequestPackageInstalls(true) }

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    private fun composeViews(): List<View> = windows().flatMap { window ->
        generateSequence(listOf(window)) { views ->
            views.flatMap { (it as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) }.orEmpty() }
                .takeIf { it.isNotEmpty() }
        }.flatten().filter { it is RootForTest }.toList()
    }

    // Every text on the screen, dialogs included.
    fun texts(): List<String> = composeViews().flatMap { view ->
        (view as RootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        }
    }

    // The texts of the focused element.
    fun focused(): List<String> = composeViews().flatMap { view ->
        (view as RootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .filter { it.config.getOrNull(SemanticsProperties.Focused) == true }
            .flatMap { node ->
                generateSequence(listOf(node)) { nodes -> nodes.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
            }
    }

    // The route is AppContent's remembered state: found in the slot table of the activity's
    // composition as the one MutableState that holds a Route.
    fun route(): Route? {
        val composeView = composeViews().first()
        val wrapped = composeView.getTag(androidx.compose.ui.R.id.wrapped_composition_tag)
        val original = wrapped.javaClass.getDeclaredField("original").apply { isAccessible = true }.get(wrapped)
        val table = original.javaClass.getDeclaredField("slotTable").apply { isAccessible = true }.get(original) as CompositionData
        fun search(groups: Iterable<CompositionGroup>): Route? = groups.firstNotNullOfOrNull { group ->
            group.data.firstNotNullOfOrNull { (it as? MutableState<*>)?.value as? Route } ?: search(group.compositionGroups)
        }
        return search(table.compositionGroups)
    }

    fun screenshot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in windows()) {
            val params = view.layoutParams as? WindowManager.LayoutParams
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawARGB((params.dimAmount * 255).toInt(), 0, 0, 0)
            }
            val location = IntArray(2).also(view::getLocationOnScreen)
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // The app's singletons (domain config, HTTP clients, dispatchers) live once per sandbox.
    private companion object {
        val shared: StubServer by lazy { StubServer.start() }
    }
}
