/*
 * Pairs the device with an account using a six-digit code. A valid code is sent with the device id
 * and model name. A successful response is saved and becomes the new auth state before the library
 * refreshes. A failure clears the connecting flag and shows an error chosen by HTTP status.
 */
package me.solnero.tv

import android.os.Build
import me.solnero.tv.data.TvConnectRequest
import retrofit2.HttpException

internal suspend fun TvViewModel.connectTv(code: String) {
    // Rejects anything but exactly six digits, such as "12345" or "12a456", before any network
    // call is made.
    if (!code.matches(Regex("\\d{6}"))) {
        mutableAuthState.value =
            mutableAuthState.value.copy(error = "Mã đăng nhập phải gồm đúng 6 số.")
        return
    }
    mutableAuthState.value = mutableAuthState.value.copy(connecting = true, error = null)
    runCatching {
        val deviceName = Build.MODEL.takeIf(String::isNotBlank) ?: "Android TV"
        api.connectTv(
            TvConnectRequest(
                code = code,
                deviceId = sessionStore.deviceId,
                deviceName = deviceName
            )
        )
    }.onSuccess { response ->
        sessionStore.save(response)
        mutableAuthState.value = TvAuthState(session = sessionStore.session.value)
        refreshAccountLibrary()
    }.onFailure { throwable ->
        val message = if (throwable is HttpException) {
            when (throwable.code()) {
                401, 404 -> "Mã không đúng, đã hết hạn hoặc đã được sử dụng."
                else -> "Không thể kết nối máy chủ (${throwable.code()})."
            }
        } else {
            "Không thể kết nối máy chủ. Hãy kiểm tra mạng và thử lại."
        }
        mutableAuthState.value =
            mutableAuthState.value.copy(connecting = false, error = message)
    }
}
