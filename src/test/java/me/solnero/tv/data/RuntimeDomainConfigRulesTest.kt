/*
 * Checks the rules that decide which runtime domain config the app trusts and how URLs follow it.
 * A signed config envelope is verified against keys from a build-config string. A config is parsed
 * and refused when malformed, and the newest of several configs is chosen. A loopback config is
 * rebased, and an OkHttp interceptor moves requests onto the active base. First-party media,
 * subtitle and update URLs are also resolved. Every test builds configs through configJson, so
 * they differ only in version and bases.
 */
package me.solnero.tv.data

import java.io.IOException
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RuntimeDomainConfigRulesTest {
    /**
     * One base is used for API, upload and media. A single legacy media origin is included so it
     * can be recognised as first-party.
     */
    private fun configJson(version: Long = 2, api: String = "https://api.new.example", web: String = "https://new.example") =
        """{"schemaVersion":1,"configVersion":$version,"webBaseUrl":"$web","apiBaseUrl":"$api","uploadBaseUrl":"$api",""" +
            """"mediaBaseUrl":"$api","legacyMediaOrigins":["https://cdn.old.example"]}"""

    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    @Test
    fun signedConfigCountsOnlyWithATrustedUntamperedSignature() {
        // A fresh P-256 key pair each run; the trust string is "kid:base64 public key", and a
        // signature is required.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val trust = ClientConfigTrust.fromBuildConfig("t1:${base64(keys.public.encoded)}", requireSignature = true)
        // The signature covers the format prefix plus the base64 of signedJson, while the payload
        // carries json. Passing a different signedJson gives a payload the signature does not
        // match.
        fun signed(json: String, kid: String = "t1", signedJson: String = json): String {
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(keys.private)
                update("solnero-client-config-v1.${base64(signedJson.toByteArray())}".toByteArray())
                sign()
            }
            return """{"format":"solnero-client-config-v1","alg":"ES256","kid":"$kid",""" +
                """"payload":"${base64(json.toByteArray())}","signature":"${base64(signature)}"}"""
        }
        // The envelope is accepted both nested under "signed" and on its own.
        assertEquals(2L, parseClientConfig("""{"status":"ok","signed":${signed(configJson())}}""", true, trust)?.configVersion)
        assertEquals(2L, parseClientConfig(signed(configJson()), true, trust)?.configVersion)
        // Here the payload says version 3 while the signature covers version 2, so the config is
        // rejected.
        assertNull(parseClientConfig(signed(configJson(version = 3), signedJson = configJson()), true, trust))
        assertNull(parseClientConfig(signed(configJson(), kid = "k9"), true, trust))
        val unsigned = """{"status":"ok","data":${configJson()}}"""
        // An unsigned config under "data" counts only when the trust does not require a signature.
        assertNull(parseClientConfig(unsigned, true, trust))
        assertEquals(2L, parseClientConfig(unsigned, true, ClientConfigTrust(trust.publicKeys, false))?.configVersion)
    }

    @Test
    fun nonHttpsOrMalformedConfigIsRefused() {
        assertNotNull(parseDomainConfig(configJson(), enforceSize = true))
        // Plain http is accepted for a loopback address, but not for a public host.
        assertNotNull(parseDomainConfig(configJson(api = "http://127.0.0.1:8080"), true))
        assertNull(parseDomainConfig(configJson(api = "http://api.new.example"), true))
        // The config is also refused for a query in a base URL, an unknown schemaVersion, missing
        // bases, broken JSON, or an oversized body while enforceSize is on.
        assertNull(parseDomainConfig(configJson(api = "https://api.new.example?x=1"), true))
        assertNull(parseDomainConfig(configJson().replace("\"schemaVersion\":1", "\"schemaVersion\":2"), true))
        assertNull(parseDomainConfig("""{"schemaVersion":1,"configVersion":2}""", true))
        assertNull(parseDomainConfig("{not json", true))
        assertNull(parseDomainConfig(configJson().replace("]}", "],\"supportEmail\":\"${"x".repeat(65_536)}\"}"), true))
    }

    @Test
    fun newerConfigWinsAndDiscoveryPassesOverOlderOnes() {
        // Size checks are off here since the fixtures are small.
        val current = parseDomainConfig(configJson(version = 5), false)!!
        val older = current.copy(configVersion = 4)
        val newer = current.copy(configVersion = 6)
        // The higher configVersion wins, and assertSame shows the chosen instance itself is
        // returned.
        assertSame(newer, selectRuntimeConfig(current, newer))
        assertSame(current, selectRuntimeConfig(current, older))
        assertSame(current, selectRuntimeConfig(current, null))
        val asked = mutableListOf<String>()
        // Discovery asks sources in order and stops at the first config newer than current. Source
        // a gives nothing and b is older, so c is returned and d is never asked.
        val found = discoverDomainConfig(listOf("a", "b", "c", "d"), current) { source ->
            asked += source
            mapOf("b" to older, "c" to newer, "d" to newer)[source]
        }
        assertSame(newer, found)
        assertEquals(listOf("a", "b", "c"), asked)
    }

    @Test
    fun loopbackConfigIsRebasedAndRequestsMoveOntoTheActiveBase() {
        val local = "http://127.0.0.1:8080"
        val config = parseDomainConfig(configJson(api = local, web = local), false)!!
            .copy(uploadBaseUrl = "https://api.primary.example/up", bootstrapUrls = listOf("https://primary.example/api/client-config"))
        // The upload URL on the primary API host keeps its path /up on the local base, and the
        // bootstrap URL on the primary web host moves to the local web base.
        val rebased = rebaseLoopbackRuntimeConfig(config, "https://api.primary.example", "https://primary.example", false)!!
        assertEquals("$local/up", rebased.uploadBaseUrl)
        assertEquals(listOf("$local/api/client-config"), rebased.bootstrapUrls)
        val production = parseDomainConfig(configJson(), false)!!
        // A config without loopback bases comes back equal.
        assertEquals(production, rebaseLoopbackRuntimeConfig(production, "https://api.new.example", "https://new.example", false))
        // The rewritten URL takes scheme, host and port from the target. It puts the target's /v1
        // path before /phim and keeps the query.
        val url = "https://api.videosite.example/phim?limit=5".toHttpUrl()
            .rewriteRuntimeUrl("https://api.streaming.example".toHttpUrl(), "$local/v1".toHttpUrl())
        assertEquals("$local/v1/phim?limit=5", url.toString())
    }

    @Test
    fun interceptorKeepsTheFallbackForABadConfigUrlAndReportsConnectionFailures() {
        // Binding and then releasing port 0 yields a port where connections are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        var failures = 0
        // The config's API base cannot be parsed, so the interceptor keeps its fallback base. The
        // request therefore goes to the closed port, and its IOException names that address. The
        // failure callback runs once.
        val client = OkHttpClient.Builder().addInterceptor(
            RuntimeDomainInterceptor(
                RuntimeDomainTarget.API,
                "http://127.0.0.1:$closedPort",
                configProvider = { parseDomainConfig(configJson(), false)!!.copy(apiBaseUrl = "not a url") },
                onConnectionFailure = { failures++ },
            ),
        ).build()
        val call = client.newCall(Request.Builder().url("https://api.videosite.example/phim").build())
        val error = runCatching { call.execute() }.exceptionOrNull()
        assertTrue(error is IOException)
        assertTrue(error!!.message.orEmpty().contains("127.0.0.1:$closedPort"))
        assertEquals(1, failures)
    }

    @Test
    fun firstPartyUrlsResolveOntoTheCurrentConfig() {
        val config = parseDomainConfig(configJson(), false)!!.copy(uploadBaseUrl = "https://upload.new.example")
        // Host matching ignores case and a trailing dot, and legacy origins count as first-party.
        assertTrue("API.NEW.EXAMPLE.".isFirstPartyHost(config))
        assertTrue("cdn.old.example".isFirstPartyHost(config))
        assertFalse("other.example".isFirstPartyHost(config))
        // A relative path resolves onto the media base, and a legacy origin is moved there with
        // its query kept. A foreign URL is only trimmed, and a blank one gives null.
        assertEquals("https://api.new.example/p.jpg", resolveFirstPartyMediaUrl("/p.jpg", config))
        assertEquals("https://api.new.example/p.jpg?w=1", resolveFirstPartyMediaUrl("https://cdn.old.example/p.jpg?w=1", config))
        assertEquals("https://img.other.example/p.jpg", resolveFirstPartyMediaUrl(" https://img.other.example/p.jpg ", config))
        assertNull(resolveFirstPartyMediaUrl(" ", config))
        // A relative subtitle path gives two candidates, the media base first and then the upload
        // base. A foreign URL gives only itself.
        assertEquals(
            listOf("https://api.new.example/s.vtt", "https://upload.new.example/s.vtt"),
            resolveFirstPartySubtitleUrls("/s.vtt", config),
        )
        assertEquals(listOf("https://sub.other.example/s.vtt"), resolveFirstPartySubtitleUrls("https://sub.other.example/s.vtt", config))
        assertEquals("https://api.new.example/tv.apk", resolveAppUpdateUrl("/tv.apk", config, allowCleartext = false))
        // A foreign http update URL is refused unless cleartext is allowed.
        assertNull(resolveAppUpdateUrl("http://files.other.example/tv.apk", config, allowCleartext = false))
        assertEquals("http://files.other.example/tv.apk", resolveAppUpdateUrl("http://files.other.example/tv.apk", config, true))
    }
}
