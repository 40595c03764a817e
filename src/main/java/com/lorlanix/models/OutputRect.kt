package com.lorlanix.models

/** A wall's output rectangle in its local pixels. */
data class OutputRect(val x: Int, val y: Int, val w: Int, val h: Int)
