package com.lorlanix.mobile

/** Maps an item index to the `key` passed to LazyListScope.items. */
class IndexedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be valid for the captured list, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
