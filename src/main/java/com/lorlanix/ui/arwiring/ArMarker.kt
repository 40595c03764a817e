package com.lorlanix.ui.arwiring

/** Logical reference to one printed calibration marker: which wall and which of its four corners. */
data class ArMarker(val wallKey: String, val corner: ArCorner)
