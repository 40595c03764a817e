package com.lorlanix.mobile

/** Maps an item index to the `contentType` passed to LazyListScope.items. */
class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reads from the captured list, so later changes to a different list are not seen.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
