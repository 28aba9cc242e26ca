/*
 * Renders the TV settings screen from two state objects passed in by the caller: a version-check
 * state and a cache-clearing state. It compares the server's latest version code with the
 * installed code once per composition. That one result then picks the status card text, the update
 * panel message, and whether an update button appears. Every action goes back to the caller
 * through a callback, and the screen keeps no state of its own beyond focus requesters and scroll
 * position. Cache rows lock each other out while one target is clearing, and the exit row stays
 * disabled until clearing ends.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.WifiTethering
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import me.solnero.tv.TvCacheActionState
import me.solnero.tv.TvVersionCheckState
import me.solnero.tv.data.TvCacheTarget

/**
 * Nothing here changes state itself, so results of a check or a cache clear only appear when the
 * caller recomposes this screen with new state objects.
 */
@Composable
fun SettingsScreen(
  state: TvVersionCheckState,
  cacheState: TvCacheActionState,
  currentVersion: String,
  currentVersionCode: Int,
  onBack: () -> Unit,
  onCheckForUpdate: () -> Unit,
  onShowUpdate: () -> Unit,
  onClearCache: (TvCacheTarget) -> Unit,
  onExitApp: () -> Unit,
) {
  // While this screen is in composition, the system back press calls the same onBack callback as
  // the on-screen back button.
  BackHandler(onBack = onBack)

  // Both requesters are remembered so they survive recomposition, and the two top buttons
  // reference each other through focusProperties so left and right navigation moves directly
  // between them.
  val backFocus = remember { FocusRequester() }
  val checkFocus = remember { FocusRequester() }
  val info = state.info
  // Both flags compare integer version codes, not the display strings. For example, installed code
  // 12 with server latestCode 13 sets updateAvailable, and latestCode 11 sets newerOnServer. Equal
  // codes leave both false, which reaches the up-to-date branches below, and no info also leaves
  // both false.
  val updateAvailable = info != null && info.latestCode > currentVersionCode
  val newerOnServer = info != null && info.latestCode < currentVersionCode
  // Shows a dash unless info carries a non-blank latestVersion, so a recheck that still holds
  // earlier info keeps showing the previous version while it runs.
  val latestText =
    when {
      state.checking && info == null -> "—"
      info != null && !info.latestVersion.isNullOrBlank() -> info.latestVersion
      else -> "—"
    }
  // Branch order sets priority: checking wins over an error, and an error wins over any info still
  // held, so a failed recheck shows the failure even though old version data is present.
  val statusText =
    when {
      state.checking -> "Đang kiểm tra"
      state.error != null -> "Không thể kiểm tra"
      updateAvailable -> "Có bản cập nhật"
      newerOnServer -> "Mới hơn máy chủ"
      info != null -> "Đã mới nhất"
      else -> "Chưa kiểm tra"
    }
  // Follows exactly the same branch order as statusText, so the status card's value and caption
  // always describe the same case.
  val statusDetail =
    when {
      state.checking -> "Đang kết nối máy chủ"
      state.error != null -> "Kiểm tra lại kết nối"
      updateAvailable -> "Sẵn sàng cập nhật"
      newerOnServer -> "Đang chờ phát hành"
      info != null -> "Không cần cập nhật"
      else -> "Chưa có dữ liệu"
    }

  // Give the back button initial focus once the screen has been laid out.
  LaunchedEffect(Unit) {
    delay(160)
    backFocus.requestFocus()
  }

  // The whole screen is one vertically scrolling column, and because padding comes after
  // verticalScroll it pads the scrolled content rather than the viewport.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(
        Brush.verticalGradient(
          colors = listOf(SettingsBackgroundTop, SettingsBackgroundBottom),
        ),
      )
      .verticalScroll(rememberScrollState())
      .padding(start = 57.dp, top = 44.dp, end = 57.dp, bottom = 42.dp),
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
      // Focused and unfocused colors are identical here, so the white border keeps the button
      // outlined in both states. Right navigation is pinned to the check button.
      Button(
        onClick = onBack,
        modifier = Modifier
          .focusRequester(backFocus)
          .focusProperties { right = checkFocus }
          .border(2.dp, Color.White, RoundedCornerShape(50)),
        shape = ButtonDefaults.shape(RoundedCornerShape(50)),
        colors = ButtonDefaults.colors(
          containerColor = SettingsYellow,
          focusedContainerColor = SettingsYellow,
          contentColor = Color(0xFF111318),
          focusedContentColor = Color(0xFF111318),
        ),
        contentPadding = PaddingValues(horizontal = 19.dp, vertical = 6.dp),
      ) {
        Text("Trở về")
      }

      // Disabled while state.checking is true, so it cannot be clicked again until the current
      // check finishes, and its label switches in step with the same flag.
      Button(
        onClick = onCheckForUpdate,
        enabled = !state.checking,
        modifier = Modifier
          .focusRequester(checkFocus)
          .focusProperties { left = backFocus },
        shape = ButtonDefaults.shape(RoundedCornerShape(50)),
        colors = ButtonDefaults.colors(
          containerColor = Color.White,
          focusedContainerColor = SettingsYellow,
          contentColor = Color(0xFF111318),
          focusedContentColor = Color(0xFF111318),
        ),
        contentPadding = PaddingValues(horizontal = 19.dp, vertical = 6.dp),
      ) {
        Icon(
          Icons.Outlined.Refresh,
          contentDescription = null,
          modifier = Modifier.size(19.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
          if (state.checking) "Đang kiểm tra" else "Kiểm tra cập nhật",
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold,
        )
      }
    }

    Spacer(Modifier.height(25.dp))
    Text(
      "Cài đặt",
      color = Color.White,
      fontSize = 35.sp,
      fontWeight = FontWeight.Black,
      lineHeight = 39.sp,
    )
    Spacer(Modifier.height(6.dp))
    Text(
      "Quản lý phiên bản và bộ nhớ đệm Đảo Phim TV trên thiết bị này.",
      color = SettingsMuted,
      fontSize = 16.sp,
      fontWeight = FontWeight.SemiBold,
    )

    Spacer(Modifier.height(24.dp))
    // The three cards split the row width equally through weight(1f).
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
      VersionCard(
        modifier = Modifier.weight(1f),
        label = "Phiên bản đang cài",
        value = currentVersion,
        caption = "Version app hiện tại",
      )
      VersionCard(
        modifier = Modifier.weight(1f),
        label = "Phiên bản mới nhất",
        value = latestText,
        caption = "Dữ liệu từ server",
      )
      // The status value turns yellow whenever the two codes differ in either direction and stays
      // white otherwise.
      VersionCard(
        modifier = Modifier.weight(1f),
        label = "Trạng thái",
        value = statusText,
        caption = statusDetail,
        valueColor = if (updateAvailable || newerOnServer) SettingsYellow else Color.White,
      )
    }

    Spacer(Modifier.height(24.dp))
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 171.dp)
        .background(SettingsPanel, RoundedCornerShape(16.dp))
        .border(1.dp, SettingsBorder, RoundedCornerShape(16.dp))
        .padding(horizontal = 24.dp, vertical = 22.dp),
    ) {
      Text("Cập nhật ứng dụng", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
      Spacer(Modifier.height(13.dp))
      // Uses the same priority order as statusText, and on error it shows the error text from
      // state exactly as given.
      Text(
        when {
          state.checking -> "Đang lấy thông tin phiên bản từ máy chủ…"
          state.error != null -> state.error
          updateAvailable -> "Đảo Phim TV $latestText đã sẵn sàng."
          newerOnServer ->
            "Bản đang cài mới hơn dữ liệu phát hành trên máy chủ. Ứng dụng vẫn hoạt động bình thường."
          info != null -> "Bạn đang sử dụng phiên bản mới nhất."
          else -> "Nhấn Kiểm tra cập nhật để lấy dữ liệu phiên bản mới nhất."
        },
        color = SettingsMuted,
        fontSize = 15.sp,
        lineHeight = 20.sp,
      )

      // The server's message is shown only when a higher code exists and the message is non-blank,
      // so it stays hidden in the up-to-date and newer-than-server cases even if present.
      info?.message?.takeIf { it.isNotBlank() && updateAvailable }?.let { message ->
        Spacer(Modifier.height(12.dp))
        Text("• $message", color = Color.White.copy(alpha = 0.78f), fontSize = 13.sp, lineHeight = 18.sp)
      }

      // Offering the update needs both a higher code and a non-blank apkUrl. With a higher code
      // but no URL, a warning text takes the button's place, so onShowUpdate is reachable only
      // when a URL exists.
      if (updateAvailable) {
        Spacer(Modifier.height(17.dp))
        if (info?.apkUrl.isNullOrBlank()) {
          Text(
            "Máy chủ chưa cung cấp tệp cài đặt cho phiên bản này.",
            color = Color(0xFFFFC857),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
          )
        } else {
          Button(
            onClick = onShowUpdate,
            shape = ButtonDefaults.shape(RoundedCornerShape(50)),
            colors = ButtonDefaults.colors(
              containerColor = Color.White,
              focusedContainerColor = SettingsYellow,
              contentColor = Color(0xFF111318),
              focusedContentColor = Color(0xFF111318),
            ),
            contentPadding = PaddingValues(horizontal = 19.dp, vertical = 6.dp),
          ) { Text("Cập nhật ngay") }
        }
      }
    }

    Spacer(Modifier.height(26.dp))
    Text("Bộ nhớ đệm", color = SettingsMuted, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    // Each cache row is enabled when nothing is clearing or when it is the target being cleared.
    // For example, clearing == IMAGES disables the NETWORK and ALL rows, while the IMAGES row
    // stays enabled and shows its in-progress subtitle.
    SettingsActionRow(
      title = "Xóa cache Network",
      subtitle = if (cacheState.clearing == TvCacheTarget.NETWORK) "Đang xóa bộ nhớ đệm API…" else "Xóa bộ nhớ đệm API",
      icon = Icons.Outlined.WifiTethering,
      iconColor = Color(0xFFBFC5D5),
      enabled = cacheState.clearing == null || cacheState.clearing == TvCacheTarget.NETWORK,
      onClick = { onClearCache(TvCacheTarget.NETWORK) },
    )
    Spacer(Modifier.height(10.dp))
    SettingsActionRow(
      title = "Xóa cache ảnh",
      subtitle = if (cacheState.clearing == TvCacheTarget.IMAGES) "Đang xóa hình ảnh đã tải…" else "Xóa bộ nhớ đệm hình ảnh đã tải",
      icon = Icons.Outlined.Image,
      iconColor = Color(0xFFBFC5D5),
      enabled = cacheState.clearing == null || cacheState.clearing == TvCacheTarget.IMAGES,
      onClick = { onClearCache(TvCacheTarget.IMAGES) },
    )
    Spacer(Modifier.height(10.dp))
    SettingsActionRow(
      title = "Xóa toàn bộ cache hệ thống",
      subtitle = if (cacheState.clearing == TvCacheTarget.ALL) "Đang xóa tất cả bộ nhớ đệm…" else "Xóa API, hình ảnh và cache trình phát",
      icon = Icons.Outlined.CleaningServices,
      iconColor = Color(0xFFFFA000),
      titleColor = Color(0xFFFFA000),
      enabled = cacheState.clearing == null || cacheState.clearing == TvCacheTarget.ALL,
      onClick = { onClearCache(TvCacheTarget.ALL) },
    )

    // message and error are checked separately, so both can show at once, with message above
    // error.
    cacheState.message?.let {
      Spacer(Modifier.height(10.dp))
      Text(it, color = Color(0xFF78D998), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
    cacheState.error?.let {
      Spacer(Modifier.height(10.dp))
      Text(it, color = Color(0xFFFF8A80), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }

    Spacer(Modifier.height(25.dp))
    Text("Khác", color = SettingsMuted, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    // Disabled whenever any cache target is clearing, so the app cannot be closed from this row
    // until a clear finishes.
    SettingsActionRow(
      title = "Thoát ứng dụng",
      subtitle = "Đóng Đảo Phim TV và trở về màn hình chính",
      icon = Icons.AutoMirrored.Outlined.ExitToApp,
      iconColor = Color(0xFFFF4D5E),
      titleColor = Color(0xFFFF4D5E),
      enabled = cacheState.clearing == null,
      onClick = onExitApp,
    )
  }
}

/**
 * A full-width clickable TV Surface row that draws its own focus border from a local flag and dims
 * its title, subtitle and chevron when disabled.
 */
@Composable
private fun SettingsActionRow(
  title: String,
  subtitle: String,
  icon: ImageVector,
  iconColor: Color,
  enabled: Boolean,
  onClick: () -> Unit,
  titleColor: Color = Color.White,
) {
  // Set from onFocusChanged in the Surface's modifier chain, this flag switches the border between
  // 2 dp white when focused and 1 dp SettingsBorder otherwise.
  var focused by remember { mutableStateOf(false) }
  val shape = RoundedCornerShape(16.dp)
  Surface(
    onClick = onClick,
    enabled = enabled,
    modifier = Modifier
      .fillMaxWidth()
      .height(84.dp)
      .onFocusChanged { focused = it.isFocused }
      .border(if (focused) 2.dp else 1.dp, if (focused) Color.White else SettingsBorder, shape),
    shape = ClickableSurfaceDefaults.shape(shape),
    colors = ClickableSurfaceDefaults.colors(
      containerColor = SettingsPanel,
      contentColor = Color.White,
      focusedContainerColor = Color(0xFF242A3C),
      focusedContentColor = Color.White,
    ),
    scale = ClickableSurfaceDefaults.scale(
      scale = 1f,
      focusedScale = 1f,
      pressedScale = 0.99f,
      disabledScale = 1f,
      focusedDisabledScale = 1f,
    ),
  ) {
    Row(
      modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(25.dp))
      }
      Spacer(Modifier.width(14.dp))
      Column(Modifier.weight(1f)) {
        // A disabled row keeps its title color at 55% alpha, the subtitle drops to 55% and the
        // chevron to 45%.
        Text(title, color = if (enabled) titleColor else titleColor.copy(alpha = 0.55f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(5.dp))
        Text(subtitle, color = SettingsMuted.copy(alpha = if (enabled) 1f else 0.55f), fontSize = 13.sp)
      }
      Icon(
        Icons.Outlined.ChevronRight,
        contentDescription = null,
        tint = SettingsMuted.copy(alpha = if (enabled) 1f else 0.45f),
        modifier = Modifier.size(23.dp),
      )
    }
  }
}

/**
 * A card of label, value and caption at a fixed 109 dp height, where maxLines = 1 keeps a long
 * version or status value to one line inside that height.
 */
@Composable
private fun VersionCard(
  modifier: Modifier,
  label: String,
  value: String,
  caption: String,
  valueColor: Color = Color.White,
) {
  Column(
    modifier = modifier
      .height(109.dp)
      .background(SettingsPanel, RoundedCornerShape(16.dp))
      .border(1.dp, SettingsBorder, RoundedCornerShape(16.dp))
      .padding(horizontal = 18.dp, vertical = 16.dp),
  ) {
    Text(label, color = SettingsMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(7.dp))
    Text(value, color = valueColor, fontSize = 23.sp, fontWeight = FontWeight.Black, lineHeight = 25.sp, maxLines = 1)
    Spacer(Modifier.height(6.dp))
    Text(caption, color = SettingsMuted, fontSize = 13.sp)
  }
}

/**
 * Palette shared by the three composables in this file and kept private to it.
 */
private val SettingsBackgroundTop = Color(0xFF11141F)
private val SettingsBackgroundBottom = Color(0xFF090B12)
private val SettingsPanel = Color(0xFF191D2A)
private val SettingsBorder = Color(0xFF2A3040)
private val SettingsMuted = Color(0xFF99A5BC)
private val SettingsYellow = Color(0xFFFFC400)
