/*
 * A label function that shows a taxonomy by its name.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Taxonomy

internal object TaxonomyLabel : (Taxonomy) -> CharSequence {
    override fun invoke(taxonomy: Taxonomy): CharSequence = taxonomy.name
}
