/*
 * Response wrapper with optional plain and signed runtime config.
 */
package me.solnero.tv.data

data class ClientConfigEnvelope(
    val status: String = "",
    val data: RuntimeDomainConfig? = null,
    val signed: SignedClientConfig? = null,
)
