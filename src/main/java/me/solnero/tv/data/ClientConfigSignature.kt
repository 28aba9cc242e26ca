/*
 * Builds EC public keys by key id and checks ES256 signatures on client-config payloads, returning
 * the decoded payload text only when every check passes, otherwise null.
 */
package me.solnero.tv.data

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import okio.ByteString.Companion.decodeBase64

/**
 * Upper bound on the still-encoded payload: 64 × 1024 = 65536 characters.
 */
private const val MaxSignedPayloadLength = 64 * 1024

const val SignedClientConfigFormat = "solnero-client-config-v1"

/**
 * Expects comma-separated "kid:base64Key" entries; entries with no colon, an empty id or an
 * unusable EC key are dropped, and a repeated kid keeps its last key.
 */
fun parseClientConfigPublicKeys(value: String): Map<String, PublicKey> =
    value
        .split(',')
        .mapNotNull { entry ->
            val kid = entry.substringBefore(':', "").trim()
            val base64Key = entry.substringAfter(':', "").trim()
            val encodedKey = base64Key.decodeBase64()
            if (kid.isEmpty() || encodedKey == null) return@mapNotNull null
            runCatching {
                val publicKey = KeyFactory
                    .getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(encodedKey.toByteArray()))
                kid to publicKey
            }.getOrNull()
        }
        .toMap()

fun verifySignedClientConfig(
    signed: SignedClientConfig,
    publicKeys: Map<String, PublicKey>,
): String? {
    if (signed.format != SignedClientConfigFormat || signed.alg != "ES256") return null
    if (signed.payload.isEmpty() || signed.payload.length > MaxSignedPayloadLength) return null
    val publicKey = publicKeys[signed.kid] ?: return null
    val signature = signed.signature.decodeBase64() ?: return null
    val verified = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            // The signed bytes are the format name, a dot, then the payload still in base64, so
            // the format label is covered by the signature.
            update("${SignedClientConfigFormat}.${signed.payload}".toByteArray(Charsets.UTF_8))
            verify(signature.toByteArray())
        }
    }.getOrDefault(false)
    if (!verified) return null
    // Decoding happens only after verification; an undecodable payload also yields null.
    return signed.payload.decodeBase64()?.utf8()
}
