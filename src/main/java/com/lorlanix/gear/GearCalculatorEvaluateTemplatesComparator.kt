/*
 * Orders map entries whose value is a wall list by the first wall's custom-spec display name; an
 * empty list or a missing spec sorts as an empty name.
 */
package com.lorlanix.gear

import com.lorlanix.models.ScreenWall

class GearCalculatorEvaluateTemplatesComparator<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val (_, wallsA) = o1 as Map.Entry<*, *>
        val wallA = (wallsA as List<*>).firstOrNull() as ScreenWall?
        val nameA = wallA?.customSpec?.displayName ?: ""
        val (_, wallsB) = o2 as Map.Entry<*, *>
        val wallB = (wallsB as List<*>).firstOrNull() as ScreenWall?
        val nameB = wallB?.customSpec?.displayName ?: ""
        return compareValues(nameA, nameB)
    }
}
