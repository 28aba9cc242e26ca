/*
 * Holds the app's colors and page inset, and wraps composable content in a TV Material dark scheme
 * built from them.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

val SiteBackground = Color(0xFF191B24)
val SiteSurface = Color(0xFF202033)

/**
 * Background and Panel alias the site colors, so the theme and screens share one value.
 */
val Background = SiteBackground
val Panel = SiteSurface
val Cyan = Color(0xFF22D3EE)
val Muted = Color(0xFFA7B0BE)
val NetflixRed = Color(0xFFE50914)
val PanelYellow = Color(0xFFFFE86B)

/** Left inset of a page's header and grid. */
val tvPageStartPadding = 64.dp

@Composable
fun SolneRoTheme(content: @Composable () -> Unit) {
    // Only four color roles are set; the rest keep darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Cyan,
            background = Background,
            onBackground = Color.White,
            surface = Panel,
        ),
        content = content,
    )
}
