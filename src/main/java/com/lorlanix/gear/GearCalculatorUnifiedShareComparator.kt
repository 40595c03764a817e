/*
 * Compares two indices by raw minus base at each index, larger remainder first, the same order
 * unifiedShare uses for its leftover bags.
 */
package com.lorlanix.gear

class GearCalculatorUnifiedShareComparator<T>(
    private val raw: List<*>,
    private val base: List<*>,
) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val ob = (raw[(o2 as Number).toInt()] as Number).toDouble() -
            (base[o2.toInt()] as Number).toDouble()
        val oa = (raw[(o1 as Number).toInt()] as Number).toDouble() -
            (base[o1.toInt()] as Number).toDouble()
        return compareValues(ob, oa)
    }
}
