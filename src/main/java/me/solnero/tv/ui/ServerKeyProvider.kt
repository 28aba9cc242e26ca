/*
 * Returns the key at the chip's index and ignores the server itself, so serverKeys must cover
 * every index.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.MovieServer

/** Item key for a server chip, taken from the precomputed server keys. */
internal class ServerKeyProvider(private val serverKeys: List<String>) : (Int, MovieServer) -> String {
    override fun invoke(index: Int, server: MovieServer): String = serverKeys[index]
}
