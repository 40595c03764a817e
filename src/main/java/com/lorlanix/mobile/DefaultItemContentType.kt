package com.lorlanix.mobile

/** LazyListScope.items' default `contentType`: always null. */
object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * A null content type puts every item in one shared type for reuse.
     */
    override fun invoke(it: Any?): Nothing? = null
}
