/*
 * Turns a per-item key function into an index lookup into items.
 */
package com.lorlanix.ui.summary

class StatsCardsRowKeyAt(
    val key: (Pair<String, String>) -> Any?,
    val items: List<Pair<String, String>>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
