package com.lorlanix.mobile

/** [WelcomeItemContentType] — maps a list index of the Welcome screen's `items(...)` list to
 *  the content type that [contentType] gives for the element at that index. */
class WelcomeItemContentType(
    private val contentType: (ProjectRef) -> Any?,
    private val items: List<ProjectRef>,
) : (Int) -> Any? {
    /**
     * Items with the same content type can share composition slots; a null type puts them all in
     * one shared group.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
