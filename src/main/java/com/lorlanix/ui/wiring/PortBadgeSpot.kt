package com.lorlanix.ui.wiring

/** Resting position + screen scale-factor for one port badge on a tile. */
data class PortBadgeSpot(val x: Float, val y: Float, val scale: Float)
