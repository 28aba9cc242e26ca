/*
 * Points each outgoing OkHttp request at the base URL held in the current runtime config, picking
 * the API or website URL by target. A connection failure on an uncanceled call runs the failure
 * callback, then rethrows the exception.
 */
package me.solnero.tv.data

import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

class RuntimeDomainInterceptor(
    private val target: RuntimeDomainTarget,
    fallbackBaseUrl: String,
    private val configProvider: () -> RuntimeDomainConfig = { DomainConfigRepository.current },
    private val onConnectionFailure: () -> Unit = { DomainConfigRepository.refreshAfterConnectionFailure() }
) : Interceptor {
    // Throws IllegalArgumentException at construction if the fallback is not a parseable HTTP URL.
    private val fallbackUrl = requireNotNull(fallbackBaseUrl.toHttpUrlOrNull())

    override fun intercept(chain: Interceptor.Chain): Response {
        val config = configProvider()
        val baseUrl = when (target) {
            RuntimeDomainTarget.API -> config.apiBaseUrl
            RuntimeDomainTarget.WEBSITE -> config.webBaseUrl
        }
        // An unparseable config URL makes requests keep the fallback base.
        val activeUrl = baseUrl.toHttpUrlOrNull() ?: fallbackUrl
        val newUrl = chain.request().url.rewriteRuntimeUrl(fallbackUrl, activeUrl)
        try {
            return chain.proceed(chain.request().newBuilder().url(newUrl).build())
        } catch (throwable: IOException) {
            // Cancelling a call also raises IOException, so a cancelled call does not trigger the
            // callback.
            if (!chain.call().isCanceled()) onConnectionFailure()
            throw throwable
        }
    }
}
