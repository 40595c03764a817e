package com.lorlanix.models

/** Key of a wall's screen unit: its subgroup id, else its processor group id, else its own id
 *  (the same key as [processorGroupKey]). */
fun screenUnitKey(wall: ScreenWall): String = processorGroupKey(wall.subgroupID, wall.processorGroupID, wall.id)

/** One representative wall (the first) per screen unit, in wall order; empty walls are left out. */
fun screenUnits(walls: List<ScreenWall>): List<ScreenWall> =
    walls.filter { !it.isEmpty }.distinctBy { screenUnitKey(it) }

/** The non-empty walls of [unit]'s screen unit. */
fun unitWalls(unit: ScreenWall, walls: List<ScreenWall>): List<ScreenWall> {
    val key = screenUnitKey(unit)
    return walls.filter { !it.isEmpty && screenUnitKey(it) == key }
}
