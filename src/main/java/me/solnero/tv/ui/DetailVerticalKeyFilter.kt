package me.solnero.tv.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Decides whether a repeated dpad UP/DOWN key event on the detail screen is consumed.
 */
internal val DetailVerticalKeyFilter: (KeyEvent) -> Boolean = { event ->
    val verticalKey = event.key == Key.DirectionUp || event.key == Key.DirectionDown
    shouldConsumeRepeatedDetailVerticalMove(
        isVerticalDirection = verticalKey,
        isKeyDown = event.type == KeyEventType.KeyDown,
        repeatCount = event.nativeKeyEvent.repeatCount,
    )
}
