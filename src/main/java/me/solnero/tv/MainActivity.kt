/*
 * Installs the Compose UI, with SolneRoTheme wrapping AppContent and this activity passed in, and
 * can open an https link in another app.
 */
package me.solnero.tv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.util.Locale
import me.solnero.tv.ui.SolneRoTheme

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      SolneRoTheme {
        AppContent(this)
      }
    }
  }

  // Only https links are handed to an external viewer.
  private fun openUpdateUrl(url: String): Boolean {
    val uri = Uri.parse(url)
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if (scheme != "https") return false
    // Gives false instead of throwing when starting the activity fails, and the scheme check
    // ignores case, so HTTPS also passes.
    return runCatching {
      startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess
  }

}
