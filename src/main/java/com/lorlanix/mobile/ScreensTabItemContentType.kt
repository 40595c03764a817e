package com.lorlanix.mobile

internal class ScreensTabItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every item uses the default (null) content type.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, as in the key lookup.
        items[index]
        return null
    }
}
