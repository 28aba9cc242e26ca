/*
 * Builds a batch item key from the selected server key and the batch bounds, so server "a" with
 * batch 0 to 50 gives "a:0:50".
 */
package me.solnero.tv.ui

internal class ServerBatchKey(private val selectedServerKey: String) : (Int, DetailEpisodeBatch) -> String {
    override fun invoke(index: Int, batch: DetailEpisodeBatch): String =
        "${selectedServerKey}:${batch.startInclusive}:${batch.endExclusive}"
}
