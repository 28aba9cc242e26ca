/*
 * Holds the TV session, connection progress, error and logout notice.
 */
package me.solnero.tv

import me.solnero.tv.data.TvSession

data class TvAuthState(
    val session: TvSession? = null,
    val connecting: Boolean = false,
    val error: String? = null,
    val logoutNotice: String? = null,
)
