/*
 * Keeps the signed-in session in private SharedPreferences and mirrors it in a StateFlow that is
 * read from disk at construction. save, replaceAccessToken and clear write with apply() before
 * they update the flow. The device id lives in a separate file, so clear() leaves it in place.
 */
package me.solnero.tv.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val REFRESHED_AT_KEY = "session_refreshed_at"

class TvSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("dao_phim_tv_session", Context.MODE_PRIVATE)
    private val devicePreferences = context.getSharedPreferences("dao_phim_tv_device", Context.MODE_PRIVATE)
    /**
     * Property initializers run in order, so preferences already exists when this line reads the
     * session.
     */
    private val mutableSession = MutableStateFlow(readSession())
    val session: StateFlow<TvSession?> = mutableSession.asStateFlow()

    /**
     * A stored non-blank id is reused; otherwise a random UUID is created and saved on first
     * access.
     */
    val deviceId: String by lazy {
        devicePreferences.getString("device_id", null)
            ?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { id ->
                devicePreferences.edit().putString("device_id", id).apply()
            }
    }

    fun save(response: TvConnectResponse) {
        val session = TvSession(
            accessToken = response.accessToken,
            user = response.user,
        )
        // A login also stamps the refresh time, so it counts as a refresh attempt.
        preferences.edit()
            .putString("access_token", session.accessToken)
            .putString("user_id", session.user.id)
            .putString("username", session.user.username)
            .putString("display_name", session.user.displayName)
            .putString("email", session.user.email)
            .putString("avatar", session.user.avatar)
            .putString("role", session.user.role)
            .putLong(REFRESHED_AT_KEY, System.currentTimeMillis())
            .apply()
        mutableSession.value = session
    }

    fun replaceAccessToken(
        expected: String,
        renewed: String,
    ): Boolean {
        val current = mutableSession.value ?: return false
        // This works as a compare-and-set: a renewal against an old token, or a blank renewal,
        // returns false, so it cannot undo a newer save or a clear.
        if (current.accessToken != expected || renewed.isBlank()) return false
        preferences.edit().putString("access_token", renewed).apply()
        mutableSession.value = current.copy(accessToken = renewed)
        return true
    }

    /**
     * A stored value of 0 or a missing key reads as null.
     */
    fun lastRefreshAttemptAt(): Long? =
        preferences.getLong(REFRESHED_AT_KEY, 0L).takeIf { it > 0L }

    fun markRefreshAttempt(epochMillis: Long) {
        preferences.edit().putLong(REFRESHED_AT_KEY, epochMillis).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
        mutableSession.value = null
    }

    private fun readSession(): TvSession? {
        val accessToken = preferences.getString("access_token", null)
        // Without a token there is no session, even if user fields remain. Missing strings become
        // empty, while displayName and avatar stay null.
        if (accessToken.isNullOrBlank()) return null
        return TvSession(
            accessToken = accessToken,
            user = TvUser(
                id = preferences.getString("user_id", "").orEmpty(),
                username = preferences.getString("username", "").orEmpty(),
                displayName = preferences.getString("display_name", null),
                email = preferences.getString("email", "").orEmpty(),
                avatar = preferences.getString("avatar", null),
                role = preferences.getString("role", "").orEmpty(),
            ),
        )
    }
}
