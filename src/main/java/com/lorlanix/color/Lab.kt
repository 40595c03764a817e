package com.lorlanix.color

/** A CIE L*a*b* colour: lightness [l] (0–100) and the opponent axes [a] and [b]. */
data class Lab(val l: Double, val a: Double, val b: Double)
