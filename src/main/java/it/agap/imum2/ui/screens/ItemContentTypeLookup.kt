/*
 * Turns a per-item content-type function into an index-based one; an index outside the list
 * throws.
 */
package it.agap.imum2.ui.screens

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
