package com.lorlanix.ui.summary

/** Default `contentType` of `items`: null for every item. */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts them all in one content type.
     */
    override fun invoke(p1: Any?) = null
}
