/*
 * Key function that returns null for every item, whatever its contents.
 */
package com.lorlanix.ui.summary

object StatsCardsRowNullKey : Function1<Pair<String, String>, Nothing?> {
    override fun invoke(item: Pair<String, String>): Nothing? = null
}
