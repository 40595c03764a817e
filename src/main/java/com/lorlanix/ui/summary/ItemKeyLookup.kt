package com.lorlanix.ui.summary

/** Looks up the key of the item at an index via [key]. */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items, so items must match the list handed to the lazy layout.
     */
    override fun invoke(index: Int) = key(items[index])
}
