/*
 * Pairs a name with a slug; both default to empty strings.
 */
package me.solnero.tv.data

data class Taxonomy(
    val name: String = "",
    val slug: String = ""
)
