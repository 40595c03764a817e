package com.lorlanix.color

import kotlinx.serialization.Serializable

/** One step of the neutral ramp: the luminance read at [stimulusPercent] signal. */
@Serializable
data class GreyPoint(val stimulusPercent: Int, val luminance: Double)
