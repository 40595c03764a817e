package com.lorlanix.models

/**
 * Numbers are keyed by a Long per tile and stay valid only for the same wall and numbering order.
 */
private class TileNumberCache(
    val wall:      ScreenWall,
    val byColumn:  Boolean,
    val numbers:   Map<Long, Int>
)
