/*
 * Selects which config base URL the interceptor rewrites requests to.
 */
package me.solnero.tv.data

enum class RuntimeDomainTarget {
    API,
    WEBSITE
}
