/*
 * Drives AccountScreen with D-pad and digit key events and checks that the code typed this way
 * reaches onConnect once, as a single six-character string.
 */
package me.solnero.tv.ui

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import me.solnero.tv.TvAuthState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountScreenTest {
    /**
     * Order 0 runs before the compose rule, so the ComponentActivity that the compose rule
     * launches is already declared in the package manager.
     */
    @get:Rule(order = 0) val register = RegisterComposeActivity()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun codeFromOkAndDigitKeysIsSentWithTheConnectButton() {
        val sent = mutableListOf<String>()
        compose.setContent { SolneRoTheme { AccountScreen(TvAuthState(), onBack = {}, onConnect = { sent += it }, onLogout = {}) } }
        // Moves Compose's clock 300 ms on before any key is sent, because the first press expects
        // the "1" key to already hold focus.
        compose.mainClock.advanceTimeBy(300)
        compose.onRoot().performKeyInput {
            pressKey(Key.DirectionCenter) // the focused "1" key
            listOf(Key.Two, Key.Three, Key.Four, Key.Five, Key.Six).forEach { pressKey(it) }
            // From the keypad, three downs and then two rights must land on the connect button, so
            // this path changes if the keypad's layout or focus order changes.
            repeat(3) { pressKey(Key.DirectionDown) }
            repeat(2) { pressKey(Key.DirectionRight) }
            pressKey(Key.Enter)
        }
        compose.waitForIdle()
        // A single entry shows that Enter fired onConnect once, and that the OK press followed by
        // five digit keys built "123456" in that order.
        assertEquals(listOf("123456"), sent)
    }
}
