/*
 * The run command (README "Run the app", tools/run.sh): the app on AppHost's device, the keys of
 * -Dkeys pressed one step at a time; after each step a PNG of the screen (target/run/NN-step.png)
 * and the current route. Surefire's default includes don't match this class, so it runs only
 * when asked for with -Dtest=AppRun.
 */
package me.solnero.tv

import android.view.KeyEvent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-television-hdpi")
class AppRun {
    private val host = AppHost()

    @Test
    fun run() {
        val out = File("target/run").apply { deleteRecursively(); mkdirs() }
        println("Stub server at ${host.stub.baseUrl}")
        host.launch()
        val steps = listOf("launch") + System.getProperty("keys").orEmpty().split(' ').filter(String::isNotBlank)
        steps.forEachIndexed { index, step ->
            host.idle(step(step))
            host.startedActivities().forEach { println("the app started $it") }
            val name = "%02d-%s.png".format(index, step.replace(Regex("[^A-Za-z0-9]+"), "_"))
            host.screenshot(File(out, name))
            println("[$index] $step -> route ${host.route()?.label()}, focus ${host.focused()}  (${out.path}/$name)")
        }
    }

    // Presses one step's keys; returns how long to let the app run afterwards, in ms.
    private fun step(step: String): Long {
        val (word, arg) = step.split(':', limit = 2).let { it[0] to it.getOrNull(1) }
        when {
            word == "launch" -> return 300
            word == "wait" -> return ((arg ?: "1").toDouble() * 1000).toLong()
            word == "text" -> host.type(arg.orEmpty())
            // The website's part: a pairing code for a user, typed on the remote's digits.
            word == "pair" -> host.type(host.stub.issuePairingCode(arg ?: "u1").also { println("pairing code $it") })
            // The website's part: signs this TV's session out.
            word == "revoke" -> host.activity.getSharedPreferences("dao_phim_tv_session", 0)
                .getString("access_token", null)?.let { host.stub.revokeToken(it) }
            word.length == 1 && word[0].isDigit() -> host.press(KeyEvent.KEYCODE_0 + (word[0] - '0'))
            else -> host.press(keyCodes[word.uppercase()] ?: error("unknown key $word"))
        }
        return 1_000
    }

    private val keyCodes = mapOf(
        "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
        "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "ENTER" to KeyEvent.KEYCODE_ENTER,
        "BACK" to KeyEvent.KEYCODE_BACK, "DEL" to KeyEvent.KEYCODE_DEL,
        "PLAYPAUSE" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "MENU" to KeyEvent.KEYCODE_MENU,
    )

    private fun Route.label(): String = when (this) {
        is Route.Catalog -> "Catalog($title $query, back ${returnRoute.label()})"
        is Route.Detail -> "Detail(${movie.slug}, back ${returnRoute.label()})"
        is Route.Player -> "Player(${request.movie.slug} ${request.episodeSlug}, back ${returnRoute.label()})"
        else -> toString()
    }
}
