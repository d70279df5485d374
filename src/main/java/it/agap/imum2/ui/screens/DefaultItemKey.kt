/*
 * Supplies a key function that returns null for whatever value it receives.
 */
package it.agap.imum2.ui.screens

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
