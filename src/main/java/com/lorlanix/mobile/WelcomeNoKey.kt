package com.lorlanix.mobile

/** [WelcomeNoKey] — the default per-item lambda of the Welcome screen's `items(...)` list;
 *  always yields `null`. */
object WelcomeNoKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item leaves the list to use its default index-based handling.
     */
    override fun invoke(it: Any?): Nothing? = null
}
