/*
 * Returns null for every index, though an out-of-range index still throws.
 */
package com.lorlanix.mobile

internal class IndexedItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
