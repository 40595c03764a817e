package com.lorlanix.models

/**
 * Hand-assigned count override for one processor.
 */
data class HandAssignmentDelta(
    val processors: Int = 0,
    val distributionBoxes: Int = 0
)
