/*
 * Turns a key function taking index and item into one taking only an index.
 */
package com.lorlanix.mobile

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
