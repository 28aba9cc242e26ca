/*
 * Shows a full-screen modal that offers a TV app update, built from the remote version info and
 * the caller's current download state. The composable holds no download logic. It draws the state
 * it is given and reports user intent through onDismiss, onUpdate and onOpenFallback, so the
 * progress bar, messages and button label change only when the caller passes in a new
 * downloadState. The forceUpdate flag decides whether back, the dialog's dismiss request and the
 * "later" button can close it. Focus moves to the update button shortly after the dialog appears,
 * and a local flag records whether the fallback link failed to open.
 */
package me.solnero.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import me.solnero.tv.data.TvAppVersionInfo
import me.solnero.tv.data.TvUpdateDownloadState
import me.solnero.tv.data.TvUpdateStage

/**
 * Shared accent for the header icon, the progress fill and the focused update button, so all three
 * always match.
 */
private val UpdateRed = Color(0xFFE50914)

/**
 * Apart from two remembered values, everything is derived from the parameters on each
 * recomposition. onOpenFallback must return whether the link was actually opened, because a false
 * result turns on an error line.
 */
@Composable
fun TvUpdateDialog(
    info: TvAppVersionInfo,
    currentVersion: String,
    downloadState: TvUpdateDownloadState,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit,
    onOpenFallback: () -> Boolean,
) {
    // One requester is kept across recompositions and attached only to the update button. That
    // button is present in every stage and in both forced and optional modes, so the focus request
    // always has a target.
    val requester = remember { FocusRequester() }
    // Keyed on info.latestCode, so a failed fallback attempt for one offered version does not
    // leave the error line showing when a different version is offered. Recomposing with the same
    // code keeps the flag.
    var fallbackError by remember(info.latestCode) { mutableStateOf(false) }
    // Used both to show the progress bar and to disable the update button, so a second download
    // cannot be started from this dialog while one is running.
    val isDownloading = downloadState.stage == TvUpdateStage.DOWNLOADING

    // With forceUpdate set, this handler consumes the back press and does nothing, so back cannot
    // skip a required update.
    BackHandler { if (!info.forceUpdate) onDismiss() }

    // Closing is gated by forceUpdate in three places: the dismiss request, dismissOnBackPress and
    // the "later" button below. Outside clicks never dismiss, and turning off the platform width
    // lets the scrim box fill the screen.
    Dialog(
        onDismissRequest = { if (!info.forceUpdate) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !info.forceUpdate,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Give the dialog a moment to attach before moving focus to the update button. The effect
        // runs in the dialog's own composition, after the button's requester is attached.
        LaunchedEffect(info.latestCode) {
            delay(120)
            // Because the effect is keyed on latestCode, focus is moved back to the update button only
            // when a different version is offered, not on every stage change.
            requester.requestFocus()
        }
        // Full-screen dark scrim that centres the fixed-width card.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.84f)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .width(580.dp)
                    .background(Color(0xFF181818), RoundedCornerShape(12.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 46.dp, vertical = 38.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.SystemUpdate, null, Modifier.size(54.dp), tint = UpdateRed)
                Spacer(Modifier.height(18.dp))
                // A null or blank latestVersion falls back to generic wording, here and in the
                // version line below, so an empty string never leaves a bare title.
                Text(
                    "Cập nhật ${info.latestVersion?.takeIf { it.isNotBlank() } ?: "bản mới"}",
                    color = Color.White,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Phiên bản $currentVersion  →  ${info.latestVersion?.takeIf { it.isNotBlank() } ?: "mới nhất"}",
                    color = Color.White.copy(alpha = 0.52f),
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(16.dp))
                // Uses the server message when it is non-blank, otherwise built-in text.
                Text(
                    info.message?.takeIf { it.isNotBlank() }
                        ?: "Đã có phiên bản Đảo Phim mới dành cho TV. Cập nhật ngay để sử dụng các cải tiến mới nhất.",
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp,
                )
                // Extra warning shown only for a mandatory update, matching the hidden "later"
                // button.
                if (info.forceUpdate) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Bạn cần cập nhật để tiếp tục sử dụng ứng dụng.",
                        color = Color(0xFFFFC857),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                if (isDownloading) {
                    Spacer(Modifier.height(18.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(7.dp)
                            .background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(50)),
                    ) {
                        // The fill is a fraction of the track width. For example, progressPercent
                        // 45 gives 0.45 of the width. Values outside 0..100 are clamped first, so
                        // 130 draws a full bar and -5 an empty one. Dividing by 100f keeps the
                        // fraction from being truncated to zero.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(downloadState.progressPercent.coerceIn(0, 100) / 100f)
                                .height(7.dp)
                                .background(UpdateRed, RoundedCornerShape(50)),
                        )
                    }
                }
                // Any stage may carry a message, but it is tinted as an error only in the ERROR
                // stage.
                downloadState.message?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        it,
                        color = if (downloadState.stage == TvUpdateStage.ERROR) Color(0xFFFF8A80) else Color.White.copy(alpha = 0.70f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                }
                // On error the raw apkUrl is shown, capped at two lines, alongside the fallback
                // button that opens it.
                if (downloadState.stage == TvUpdateStage.ERROR) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        info.apkUrl,
                        color = Color.White.copy(alpha = 0.42f),
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }
                // Set only by the fallback button's result, and reset whenever a later attempt
                // succeeds.
                if (fallbackError) {
                    Spacer(Modifier.height(8.dp))
                    Text("TV không có ứng dụng để mở liên kết dự phòng.", color = Color(0xFFFF8A80), fontSize = 11.sp)
                }
                Spacer(Modifier.height(28.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    // The "later" button is left out when the update is forced, which leaves no
                    // control inside the dialog that closes it.
                    if (!info.forceUpdate) {
                        Button(
                            onClick = onDismiss,
                            shape = ButtonDefaults.shape(RoundedCornerShape(6.dp)),
                            colors = ButtonDefaults.colors(
                                containerColor = Color.White.copy(alpha = 0.09f),
                                contentColor = Color.White,
                                focusedContainerColor = Color.White,
                                focusedContentColor = Color.Black,
                            ),
                            contentPadding = PaddingValues(horizontal = 30.dp, vertical = 11.dp),
                        ) { Text("Để sau", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                    }
                    // Appears only in the ERROR stage. Its click stores the inverse of
                    // onOpenFallback's result, so a success clears the error line and a failure
                    // shows it.
                    if (downloadState.stage == TvUpdateStage.ERROR) {
                        Button(
                            onClick = { fallbackError = !onOpenFallback() },
                            shape = ButtonDefaults.shape(RoundedCornerShape(6.dp)),
                            colors = ButtonDefaults.colors(
                                containerColor = Color.White.copy(alpha = 0.09f),
                                contentColor = Color.White,
                                focusedContainerColor = Color.White,
                                focusedContentColor = Color.Black,
                            ),
                            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 11.dp),
                        ) { Text("Mở liên kết", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                    }
                    // Always present and always the focus target, disabled only while downloading.
                    // The same onUpdate callback serves every other stage, so any difference
                    // between install, continue and retry rests with what onUpdate does with the
                    // current state.
                    Button(
                        onClick = onUpdate,
                        enabled = !isDownloading,
                        modifier = Modifier.focusRequester(requester),
                        shape = ButtonDefaults.shape(RoundedCornerShape(6.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = Color.White,
                            contentColor = Color.Black,
                            focusedContainerColor = UpdateRed,
                            focusedContentColor = Color.White,
                        ),
                        contentPadding = PaddingValues(horizontal = 30.dp, vertical = 11.dp),
                    ) {
                        Icon(Icons.Filled.Download, null, Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            when (downloadState.stage) {
                                TvUpdateStage.DOWNLOADING -> "Đang tải…"
                                TvUpdateStage.READY_TO_INSTALL, TvUpdateStage.INSTALLER_OPENED -> "Cài đặt"
                                TvUpdateStage.PERMISSION_REQUIRED -> "Tiếp tục"
                                TvUpdateStage.ERROR -> "Thử lại"
                                TvUpdateStage.IDLE -> "Tải cập nhật"
                            },
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
