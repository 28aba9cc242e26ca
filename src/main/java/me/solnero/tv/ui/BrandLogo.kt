/*
 * Draws the app logo and a full-screen TV launch overlay that fades away on request. The overlay
 * stacks a cropped background image under a column holding the logo and a tagline, and the column
 * gently pulses in scale. The caller owns the exit: the overlay stays opaque until exitRequested
 * becomes true, then fades over 300 ms and calls onFinished once the fade completes. The caller
 * should keep the loader composed until onFinished fires, then remove it.
 */
package me.solnero.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import me.solnero.tv.R

/**
 * Length of the overlay fade-out, passed to tween once exit is requested.
 */
private const val LOADER_FADE_DURATION_MS = 300
const val TV_LAUNCH_LOADER_MIN_HOLD_MS = 1_200L
/**
 * Shared by the pulse and the fade so both follow the same curve.
 */
private val CssEaseInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
private val LoaderBackground = Color(0xFF11131F)

/**
 * Fit scales the drawable to lie wholly inside the modifier's bounds while keeping its aspect
 * ratio, so a box like 420 by 160 dp may leave empty margins rather than crop the logo.
 */
@Composable
fun SolneRoLogo(
    modifier: Modifier = Modifier,
    contentDescription: String = "Đảo Phim",
) {
    Image(
        painter = painterResource(R.drawable.solnero_logo),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

@Composable
fun SolneRoTvLaunchLoader(
    exitRequested: Boolean,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts fully opaque; remember keeps the same Animatable across recompositions so a running
    // fade is not reset.
    val overlayAlpha = remember { Animatable(1f) }
    // Lets the effect call the latest onFinished without restarting when the caller passes a new
    // lambda.
    val currentOnFinished by rememberUpdatedState(onFinished)
    val infiniteTransition = rememberInfiniteTransition(label = "tv-launch-loader-pulse")
    // Scale goes from 1 to 1.05 over 1000 ms and back again, so one full pulse takes 2 s.
    val contentScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1_000,
                easing = CssEaseInOut,
            ),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "tv-launch-loader-content-scale",
    )

    // Keyed on exitRequested: if it flips back to false mid-fade, the coroutine is cancelled,
    // alpha stays at its partial value and onFinished is not called.
    LaunchedEffect(exitRequested) {
        if (exitRequested) {
            overlayAlpha.animateTo(
                targetValue = 0f,
                animationSpec = tween(
                    durationMillis = LOADER_FADE_DURATION_MS,
                    easing = CssEaseInOut,
                ),
            )
            // Runs only after animateTo returns normally; cancellation, such as leaving
            // composition, throws and skips the callback.
            currentOnFinished()
        }
    }

    // The layer alpha applies to the whole subtree, so the background, image and text fade
    // together.
    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer { alpha = overlayAlpha.value }
            .background(LoaderBackground),
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = "file:///android_asset/home-background.jpg",
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Enlarging by 10% from the top-left corner pushes the image past the right
                    // and bottom edges while its top-left stays anchored.
                    scaleX = 1.1f
                    scaleY = 1.1f
                    transformOrigin = TransformOrigin(0f, 0f)
                },
            alignment = Alignment.TopStart,
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier = Modifier.graphicsLayer {
                // Reading contentScale inside the layer block means each pulse frame updates only
                // the layer rather than recomposing the Column.
                scaleX = contentScale
                scaleY = contentScale
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SolneRoLogo(
                modifier = Modifier
                    .width(420.dp)
                    .height(160.dp),
            )
            Spacer(modifier = Modifier.height(8.dp))
            // White at 30% alpha over the dark background; the text wraps within 440 dp less 16 dp
            // of padding on each side.
            Text(
                text = "Xem Phim Miễn Phí Cực Nhanh, Chất Lượng Cao và Cập Nhật Liên Tục",
                modifier = Modifier
                    .widthIn(max = 440.dp)
                    .padding(horizontal = 16.dp),
                color = Color.White.copy(alpha = 0.30f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
