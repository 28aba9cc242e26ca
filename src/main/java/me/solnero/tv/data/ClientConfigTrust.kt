/*
 * Pairs trusted signing keys by kid with a requireSignature flag; fromBuildConfig builds the map
 * from a comma-separated key string.
 */
package me.solnero.tv.data

import java.security.PublicKey

class ClientConfigTrust(
    val publicKeys: Map<String, PublicKey>,
    val requireSignature: Boolean,
) {
    companion object {
        fun fromBuildConfig(encodedKeys: String, requireSignature: Boolean): ClientConfigTrust =
            ClientConfigTrust(parseClientConfigPublicKeys(encodedKeys), requireSignature)
    }
}
