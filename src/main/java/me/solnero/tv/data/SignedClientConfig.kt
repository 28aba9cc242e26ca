package me.solnero.tv.data

/**
 * Signed client config: header fields (`format`, `alg`, `kid`), the `payload` and its `signature`.
 */
data class SignedClientConfig(
    val format: String = "",
    val alg: String = "",
    val kid: String = "",
    val payload: String = "",
    val signature: String = "",
)
