/*
 * Release monitoring on Firebase Crashlytics: turned on at startup, then told the signed-in user
 * id and the current screen, whose context goes into custom keys of each crash report.
 */
package me.solnero.tv

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

internal object TvReleaseMonitoring {
    // Returns the running FirebaseApp when the init provider has already started it.
    fun initialize(context: Context) {
        FirebaseApp.initializeApp(context)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }

    // Without a session the id is cleared.
    fun setUserId(userId: String?) {
        FirebaseCrashlytics.getInstance().setUserId(userId.orEmpty())
    }

    fun setCurrentScreen(context: TvReleaseScreenContext) {
        FirebaseCrashlytics.getInstance().apply {
            setCustomKey("screen", context.screen)
            setCustomKey("catalog_title", context.catalogTitle)
            setCustomKey("movie_id", context.movieId)
            setCustomKey("movie_slug", context.movieSlug)
            setCustomKey("episode_slug", context.episodeSlug)
        }
    }
}
