/*
 * Wraps the web and API base URLs in a RuntimeDomainConfig, using the API base for the other two
 * fields, and passes it to resolveAppUpdateUrl.
 */
package me.solnero.tv.data

internal fun resolveTvUpdateUrl(
    value: String,
    webBaseUrl: String,
    apiBaseUrl: String,
    allowCleartext: Boolean,
): String? = resolveAppUpdateUrl(
    value,
    RuntimeDomainConfig(
        webBaseUrl = webBaseUrl,
        apiBaseUrl = apiBaseUrl,
        uploadBaseUrl = apiBaseUrl,
        mediaBaseUrl = apiBaseUrl,
    ),
    allowCleartext,
)
