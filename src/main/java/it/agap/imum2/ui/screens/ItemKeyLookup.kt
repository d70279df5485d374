/*
 * Turns a per-item key function into an index-based one by reading the list element.
 */
package it.agap.imum2.ui.screens

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
