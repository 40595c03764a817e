package com.lorlanix.models

/** A slice of a column belonging to one wall. */
internal class WallColSlice(
    val wall: ScreenWall,
    val ports: Int,
    val widthPx: Int,
    val leftPx: Int,
    val srcXpx: Int = 0,
    val heightPx: Int,
    val topPx: Int,
    val srcYpx: Int = 0,
)
