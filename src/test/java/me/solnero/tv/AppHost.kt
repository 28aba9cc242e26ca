/*
 * The device side of the run command and the app tests: the stub server, with a runtime domain
 * config that points at it cached as the app's last-known-good one (written to the app's
 * runtime_domain_config preferences before Robolectric creates SolneRoTvApplication, as a previous
 * run would have left it); then MainActivity under a paused looper whose clock moves with the wall
 * clock, remote-control keys, the device's download manager, and readings of the screen: its
 * texts, the current route, a PNG. Needs @LazyApplication(ON) and @LooperMode(PAUSED) on the test.
 */
package me.solnero.tv

import android.app.Activity
import android.app.DownloadManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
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
import org.robolectric.shadows.ShadowChoreographer
import stubs.server.StubServer

internal class AppHost {
    val stub: StubServer = StubServer.start()
    lateinit var activity: Activity
    private var crash: Throwable? = null
    private val fetching = mutableSetOf<Long>()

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
        // Frames come only as the clock moves, which idle() moves with the wall clock.
        ShadowChoreographer.setPaused(true)
    }

    // The application is created here, after the cache is on the device's disk.
    fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

    // Runs the app for real time: the main looper's clock moves with the wall clock, so network
    // answers arrive, delays elapse and animations play.
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            crash?.let { throw AssertionError("the app crashed", it) }
            playDownloadManager()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // A device lays Compose out in every frame it draws; nothing draws here, so layout
            // runs now (else a focus scroll chases stale positions to the end of the page).
            @OptIn(ExperimentalComposeUiApi::class) composeViews().forEach { (it as RootForTest).measureAndLayoutForTest() }
            Thread.sleep(16)
        }
    }

    fun press(code: Int) {
        dispatch(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatch(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    fun type(text: String) {
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).forEach(::dispatch)
    }

    // Keys go to the topmost window, as on the device (a dialog above the activity takes them).
    private fun dispatch(event: KeyEvent) {
        windows().last().dispatchKeyEvent(event)
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The device's download manager: fetches each enqueued request into its destination file,
    // reporting bytes as they arrive.
    private fun playDownloadManager() {
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        for (id in 1L..manager.requestCount) {
            if (!fetching.add(id)) continue
            val request = shadowOf(manager.getRequest(id))
            println("download manager: fetching ${request.uri}")
            Thread {
                runCatching {
                    val connection = URL(request.uri.toString()).openConnection()
                    request.totalSize = connection.contentLengthLong
                    request.status = DownloadManager.STATUS_RUNNING
                    File(request.destination.path!!).outputStream().use { file ->
                        connection.getInputStream().use { input ->
                            val buffer = ByteArray(1024)
                            while (true) {
                                val read = input.read(buffer).takeIf { it > 0 } ?: break
                                file.write(buffer, 0, read)
                                request.bytesSoFar += read
                                Thread.sleep(20)
                            }
                        }
                    }
                    request.status = DownloadManager.STATUS_SUCCESSFUL
                }.onFailure { request.status = DownloadManager.STATUS_FAILED }
            }.start()
        }
    }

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
}
