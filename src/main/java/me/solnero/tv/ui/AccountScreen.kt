/*
 * Renders the TV account screen with Compose for TV. AccountScreen reads TvAuthState and shows one
 * of two views: a six-digit code entry when there is no session, or a signed-in summary when there
 * is one. The typed code lives only in local Compose state inside TvCodeLogin. It leaves through
 * onConnect once it has exactly six digits, and the caller's connecting flag and error text come
 * back in through state. Remote-control digits reach the code two ways: through focusable
 * on-screen keys, and through hardware keys caught at the root Box. Each view requests its initial
 * focus after a short delay, and TvLogoutAlert is a separate modal whose every way of closing
 * calls onDismiss.
 */
package me.solnero.tv.ui

import android.view.KeyEvent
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
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Warning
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonColors
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import me.solnero.tv.TvAuthState

/**
 * Brand accent used for the focused confirm and logout buttons, the login heading label and the
 * border of the next code slot.
 */
private val AccountRed = Color(0xFFE50914)

/**
 * Full-screen modal that reports a sign-out, showing the caller's message below a fixed title. A
 * back press, a dialog dismiss request and the confirm button all call the same onDismiss, so the
 * caller must remove the alert from composition itself for it to close.
 */
@Composable
fun TvLogoutAlert(
    message: String,
    onDismiss: () -> Unit,
) {
    // Remembered so the same requester survives recomposition and stays attached to the confirm
    // button.
    val confirmFocusRequester = remember { FocusRequester() }
    // Keyed on Unit so it runs once per entry into composition; the 120 ms wait gives the dialog
    // content time to be laid out before focus is requested on the button.
    LaunchedEffect(Unit) {
        delay(120)
        confirmFocusRequester.requestFocus()
    }

    // Routes back presses to onDismiss; dismissOnBackPress below does the same for the dialog
    // window.
    BackHandler(onBack = onDismiss)
    // usePlatformDefaultWidth = false lets the Box below cover the whole screen as a dimmed scrim,
    // while the card itself stays fixed at 520 dp wide.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.78f)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .width(520.dp)
                    .background(
                        color = Color(0xFF181818),
                        shape = RoundedCornerShape(12.dp),
                    )
                    .border(
                        width = 1.dp,
                        color = Color.White.copy(alpha = 0.14f),
                        shape = RoundedCornerShape(12.dp),
                    )
                    .padding(horizontal = 44.dp, vertical = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(52.dp),
                    tint = Color(0xFFFFC857),
                )
                Spacer(Modifier.height(18.dp))
                Text(
                    text = "TV đã được đăng xuất",
                    color = Color.White,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = message,
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(26.dp))
                // The only focusable element in the card, so D-pad OK on it dismisses; when
                // focused it turns from white to the red accent with white text.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.focusRequester(confirmFocusRequester),
                    shape = ButtonDefaults.shape(shape = RoundedCornerShape(6.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = Color.White,
                        contentColor = Color.Black,
                        focusedContainerColor = AccountRed,
                        focusedContentColor = Color.White,
                    ),
                    contentPadding = PaddingValues(horizontal = 34.dp, vertical = 11.dp),
                ) {
                    Text("Xác nhận", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Picks the view from state.session: null shows code login, otherwise the signed-in summary. The
 * shown name falls back from a non-blank displayName to a non-blank username to a fixed label; for
 * example, displayName "  " with username "an" shows "an", and both blank shows the label.
 */
@Composable
fun AccountScreen(
    state: TvAuthState,
    onBack: () -> Unit,
    onConnect: (String) -> Unit,
    onLogout: () -> Unit,
) {
    // Registered above both branches so back always reaches onBack whichever view is shown;
    // neither child view registers its own handler.
    BackHandler(onBack = onBack)
    val session = state.session
    if (session == null) {
        TvCodeLogin(state = state, onBack = onBack, onConnect = onConnect)
    } else {
        SignedInTvAccount(
            displayName = session.user.displayName
                ?.takeIf { it.isNotBlank() }
                ?: session.user.username.takeIf { it.isNotBlank() }
                ?: "Thành viên Đảo Phim",
            email = session.user.email,
            onBack = onBack,
            onLogout = onLogout,
        )
    }
}

/**
 * Collects a six-digit pairing code and hands it to onConnect. While state.connecting is true no
 * digits can be added and the on-screen backspace and connect buttons are disabled, but the
 * hardware delete key can still trim the code.
 */
@Composable
private fun TvCodeLogin(
    state: TvAuthState,
    onBack: () -> Unit,
    onConnect: (String) -> Unit,
) {
    // Local to this composable, so the typed digits are lost whenever this branch leaves
    // composition, such as when a session appears.
    var code by remember { mutableStateOf("") }
    val firstKeyFocusRequester = remember { FocusRequester() }
    val connectFocusRequester = remember { FocusRequester() }

    // Single gate for adding digits from both on-screen and hardware keys. It refuses input while
    // connecting and caps length at 6, so a seventh press is silently ignored.
    fun appendDigit(value: Char) {
        if (!state.connecting && code.length < 6) code += value
    }

    // Puts focus on the '1' key once, after 150 ms, so D-pad navigation starts inside the keypad
    // rather than on the back button.
    LaunchedEffect(Unit) {
        delay(150)
        firstKeyFocusRequester.requestFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(SiteSurface, SiteBackground),
                    radius = 1100f
                )
            )
            .onPreviewKeyEvent { event ->
                val native = event.nativeKeyEvent
                // Only key-down events are handled; everything else returns false, so each press
                // adds at most one digit instead of also acting on key-up.
                if (native.action != KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                // Digits from both the number row and the numeric keypad
                val digit = when (native.keyCode) {
                    KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> '0'
                    KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> '1'
                    KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> '2'
                    KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> '3'
                    KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> '4'
                    KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> '5'
                    KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> '6'
                    KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> '7'
                    KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> '8'
                    KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> '9'
                    else -> null
                }
                when {
                    // Returns true even when appendDigit ignored the digit, so digit keys are
                    // always consumed and never trigger the focused button.
                    digit != null -> {
                        appendDigit(digit)
                        true
                    }
                    // Unlike the on-screen backspace, this is not gated on connecting; dropLast on
                    // an empty code yields an empty string, so repeated presses are harmless.
                    native.keyCode == KeyEvent.KEYCODE_DEL -> {
                        code = code.dropLast(1)
                        true
                    }
                    else -> false
                }
            }
    ) {
        // Back button pinned top-left and reached by D-pad; initial focus goes to the keypad
        // instead.
        Button(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(34.dp),
            colors = ButtonDefaults.colors(
                containerColor = Color.White.copy(alpha = 0.08f),
                contentColor = Color.White,
                focusedContainerColor = Color.White,
                focusedContentColor = Color.Black,
            ),
        ) { Text("Quay lại") }

        // The row spans 84% of the width; the weighted left column takes what is left after the
        // fixed 300 dp keypad column and the 70 dp gap.
        Row(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.84f),
            horizontalArrangement = Arrangement.spacedBy(70.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1.15f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("ĐĂNG NHẬP TV", color = AccountRed, fontSize = 13.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(10.dp))
                Text(
                    "Kết nối tài khoản\nĐảo Phim",
                    color = Color.White,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 43.sp,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    "Trên điện thoại hoặc máy tính, mở trang Tài khoản → Đăng nhập Tv, tạo mã mới rồi nhập 6 số vào đây.",
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 15.sp,
                    lineHeight = 23.sp,
                )
                Spacer(Modifier.height(28.dp))

                // Six fixed slots where slot i shows code[i] or nothing. The slot whose index
                // equals code.length gets the red border as the next-entry marker. For example,
                // with "123" slot 3 is highlighted, and with six digits no index matches, so no
                // slot is.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    repeat(6) { index ->
                        Box(
                            modifier = Modifier
                                .size(width = 58.dp, height = 68.dp)
                                .background(Color(0xFF151821), RoundedCornerShape(9.dp))
                                .border(
                                    width = 2.dp,
                                    color = if (index == code.length) AccountRed else Color.White.copy(alpha = 0.12f),
                                    shape = RoundedCornerShape(9.dp)
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                code.getOrNull(index)?.toString().orEmpty(),
                                color = Color.White,
                                fontSize = 30.sp,
                                fontWeight = FontWeight.Black,
                            )
                        }
                    }
                }
                // Shown only while the caller supplies a non-null error; it is not cleared by
                // typing here.
                state.error?.let { error ->
                    Spacer(Modifier.height(14.dp))
                    Text(error, color = Color(0xFFFF8A80), fontSize = 13.sp)
                }
            }

            Column(
                modifier = Modifier.width(300.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Keys 1–9 in phone-keypad order; 0 sits in the bottom row between backspace and
                // connect.
                val numberRows = listOf(
                    listOf('1', '2', '3'),
                    listOf('4', '5', '6'),
                    listOf('7', '8', '9'),
                )

                numberRows.forEachIndexed { rowIndex, digits ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        digits.forEachIndexed { columnIndex, digit ->
                            NumberKey(
                                digit = digit,
                                modifier = if (rowIndex == 0 && columnIndex == 0) {
                                    Modifier.focusRequester(firstKeyFocusRequester)
                                } else {
                                    Modifier
                                }
                            ) { appendDigit(digit) }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // On-screen backspace, disabled while the code is empty or a connection is in
                    // progress.
                    Button(
                        onClick = { code = code.dropLast(1) },
                        enabled = code.isNotEmpty() && !state.connecting,
                        modifier = Modifier.size(width = 78.dp, height = 58.dp),
                        colors = numberButtonColors(),
                        contentPadding = PaddingValues(0.dp),
                    ) { Icon(Icons.Filled.Backspace, null) }

                    NumberKey('0') { appendDigit('0') }

                    // Enabled only with exactly six digits and no request in flight. The code is
                    // passed on exactly as typed, with no further check here, and no code in this
                    // file requests focus on connectFocusRequester.
                    Button(
                        onClick = { onConnect(code) },
                        enabled = code.length == 6 && !state.connecting,
                        modifier = Modifier
                            .size(width = 78.dp, height = 58.dp)
                            .focusRequester(connectFocusRequester),
                        colors = ButtonDefaults.colors(
                            containerColor = AccountRed,
                            contentColor = Color.White,
                            focusedContainerColor = Color.White,
                            focusedContentColor = Color.Black,
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // An ellipsis replaces the link icon while connecting, as the only
                        // progress indicator on this screen.
                        if (state.connecting) Text("…", fontSize = 20.sp)
                        else Icon(Icons.Filled.Link, "Kết nối", modifier = Modifier.size(25.dp))
                    }
                }
                Spacer(Modifier.height(13.dp))
                Text(
                    "Mã có hiệu lực trong 10 phút",
                    color = Color.White.copy(alpha = 0.42f),
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * One keypad button, 78 by 58 dp like the backspace and connect buttons so the three columns line
 * up. The caller's modifier comes first so an attached focus requester applies to this button.
 */
@Composable
private fun NumberKey(digit: Char, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.size(width = 78.dp, height = 58.dp),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(7.dp)),
        colors = numberButtonColors(),
        contentPadding = PaddingValues(0.dp),
    ) { Text(digit.toString(), fontSize = 21.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Translucent buttons that invert to white on focus; shared by the keypad, the backspace key and
 * the signed-in back button.
 */
@Composable
private fun numberButtonColors(): ButtonColors = ButtonDefaults.colors(
    containerColor = Color.White.copy(alpha = 0.08f),
    contentColor = Color.White,
    focusedContainerColor = Color.White,
    focusedContentColor = Color.Black,
)

/**
 * Shown when a session exists. It only displays the name and a non-blank email and forwards button
 * clicks; signing out is left entirely to onLogout.
 */
@Composable
private fun SignedInTvAccount(
    displayName: String,
    email: String,
    onBack: () -> Unit,
    onLogout: () -> Unit,
) {
    val logoutFocusRequester = remember { FocusRequester() }

    // Focus lands on the logout button, not on back, after 150 ms, so pressing OK right away
    // triggers onLogout.
    LaunchedEffect(Unit) {
        delay(150)
        logoutFocusRequester.requestFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SiteBackground),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Icons.Filled.CheckCircle,
                null,
                Modifier.size(68.dp),
                tint = Color(0xFF46D369)
            )
            Spacer(Modifier.height(18.dp))
            Text("TV đã kết nối", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text(displayName, color = Color.White.copy(alpha = 0.8f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // A blank email is hidden entirely instead of leaving an empty line under the name.
            if (email.isNotBlank()) {
                Text(email, color = Color.White.copy(alpha = 0.48f), fontSize = 13.sp)
            }
            Spacer(Modifier.height(28.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = onBack, colors = numberButtonColors()) { Text("Quay lại") }
                // When focused, this turns red with white text, the same focused colors as the
                // confirm button in TvLogoutAlert.
                Button(
                    onClick = onLogout,
                    modifier = Modifier.focusRequester(logoutFocusRequester),
                    colors = ButtonDefaults.colors(
                        containerColor = Color.White.copy(alpha = 0.08f),
                        contentColor = Color.White,
                        focusedContainerColor = AccountRed,
                        focusedContentColor = Color.White,
                    )
                ) { Text("Đăng xuất TV") }
            }
        }
    }
}
