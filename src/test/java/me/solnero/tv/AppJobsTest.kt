package me.solnero.tv

import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import java.io.File
import me.solnero.tv.data.TvAppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.annotation.experimental.LazyApplication

// The app's jobs as a user runs them, one launch of SolneRoTvApplication and MainActivity against
// the stub server (the app's singletons outlive a test, so it is one test).
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppJobsTest {
    private val host = AppHost()

    @Test
    fun startAccountSettingsAndUpdate() {
        // Start: the launch loader, then home from the stub, and the stub's newer version offered.
        host.launch()
        host.idle(300)
        assertTrue(host.texts().any { it.startsWith("Xem Phim Miễn Phí") })
        host.waitFor { "Bão Cát Phương Nam" in host.texts() && "Cập nhật 0.2.40" in host.texts() }
        assertEquals(Route.Home, host.route())
        host.waitFor { host.texts().none { it.startsWith("Xem Phim Miễn Phí") } }
        back()

        // Account: a wrong code is refused, the stub's code signs in, the session is renewed, a revoked session signs out.
        host.click("Tài khoản")
        assertEquals(Route.Account, host.route())
        host.waitFor { host.focused() == listOf("1") }
        connect("000000")
        host.waitFor { "Mã không đúng, đã hết hạn hoặc đã được sử dụng." in host.texts() }
        repeat(6) { host.press(KeyEvent.KEYCODE_DEL) }
        connect(host.stub.issuePairingCode("u1"))
        host.waitFor { "Khách Xem Thử" in host.texts() }
        // A day after sign-in, the next heartbeat renews the session through auth/session/refresh.
        val signedIn = accessToken()
        session().edit().putLong("session_refreshed_at", System.currentTimeMillis() - 25 * 3_600_000L).commit()
        host.waitFor(15_000) { accessToken() != signedIn }
        host.stub.revokeToken(accessToken())
        host.waitFor(15_000) { "Thiết bị này đã được đăng xuất khỏi tài khoản từ trang web." in host.texts() }
        back()
        back()
        assertEquals(Route.Home, host.route())

        // Settings: the network cache cleared; an APK of another app refused; the stub's APK
        // downloaded and handed to the installer through the FileProvider.
        host.click("Cài đặt")
        host.click("Xóa cache Network")
        host.waitFor { "Đã xóa cache Network." in host.texts() }
        val foreign = File(host.activity.cacheDir, "foreign.apk").apply { writeBytes(apk("org.example.other")) }
        val refusal = runCatching { TvAppUpdateManager(host.activity).validateDownloadedApk(foreign, 40) }.exceptionOrNull()
        assertEquals("APK tải xuống không phải ứng dụng Đảo Phim TV.", refusal?.message)
        host.click("Cập nhật ngay")
        host.click("Tải cập nhật")
        host.waitFor { host.startedActivities().any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES } }
        host.waitFor { "Tiếp tục" in host.texts() }
        host.click("Tiếp tục")
        val installer = mutableListOf<Intent>()
        host.waitFor { installer.addAll(host.startedActivities()); installer.isNotEmpty() }
        assertEquals(Intent.ACTION_VIEW, installer.single().action)
        assertTrue(installer.single().data.toString().startsWith("content://me.solnero.tv.fileprovider/"))
    }

    // A user reads the screen before pressing Back.
    private fun back() {
        host.idle(500)
        host.press(KeyEvent.KEYCODE_BACK)
        host.idle(500)
    }

    private fun session() = host.activity.getSharedPreferences("dao_phim_tv_session", 0)

    private fun accessToken() = session().getString("access_token", null)!!

    private fun connect(code: String) {
        host.type(code)
        host.click("Kết nối")
    }

    // An APK of version 40 for the package, made with Debian's aapt as the stub makes its own.
    private fun apk(packageName: String): ByteArray {
        val dir = kotlin.io.path.createTempDirectory("apk").toFile()
        val manifest = dir.resolve("AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" android:versionCode="40"/>""")
        }
        val output = dir.resolve("out.apk")
        ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", output.path)
            .inheritIO().start().waitFor()
        return output.readBytes().also { dir.deleteRecursively() }
    }
}
