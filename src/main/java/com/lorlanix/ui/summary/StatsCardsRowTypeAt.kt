/*
 * Turns a per-item content-type function into an index lookup into items.
 */
package com.lorlanix.ui.summary

class StatsCardsRowTypeAt(
    val contentType: (Pair<String, String>) -> Any?,
    val items: List<Pair<String, String>>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
