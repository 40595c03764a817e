package com.lorlanix.ui.summary

/** Looks up the content type of the item at an index via [contentType]. */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items, so items must match the list handed to the lazy layout.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
