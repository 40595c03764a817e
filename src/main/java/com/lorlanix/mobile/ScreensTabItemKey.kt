/*
 * Adapts a two-argument key function into a lookup by index over items.
 */
package com.lorlanix.mobile

internal class ScreensTabItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
