/*
 * Holds a wall and a byColumn flag with a Long-keyed map of Int numbers.
 */
package com.lorlanix.models

internal class TileNumberCache(
    val wall:      ScreenWall,
    val byColumn:  Boolean,
    val numbers:   Map<Long, Int>
)
