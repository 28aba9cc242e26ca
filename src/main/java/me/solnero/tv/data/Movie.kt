/*
 * Immutable movie record used in lists and detail views. Every field has a default, so a partly
 * known movie, such as one built from a top-view item, can leave out the title images, content,
 * status, rank label and servers.
 */
package me.solnero.tv.data

data class Movie(
    val id: String = "",
    val name: String = "",
    val slug: String = "",
    val originName: String? = null,
    val posterUrl: String? = null,
    val thumbUrl: String? = null,
    val titleImageSrc: String? = null,
    val titleImageAlt: String? = null,
    val year: Int? = null,
    val quality: String? = null,
    val lang: String? = null,
    val episodeCurrent: String? = null,
    val content: String? = null,
    val time: String? = null,
    val type: String? = null,
    val status: String? = null,
    val rankLabel: String? = null,
    val songNgu: Boolean = false,
    val category: List<Taxonomy> = emptyList(),
    val country: List<Taxonomy> = emptyList(),
    val servers: List<MovieServer> = emptyList(),
)
