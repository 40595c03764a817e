package com.lorlanix.mobile

/** [WelcomeItemKey] — maps a list index of the Welcome screen's `items(...)` list to the key
 *  that [key] gives for the element at that index. */
class WelcomeItemKey(
    private val key: (ProjectRef) -> Any,
    private val items: List<ProjectRef>,
) : (Int) -> Any? {
    /**
     * Reads items at call time, so index must be below items.size; items are expected to give
     * distinct keys.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
