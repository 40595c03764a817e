package com.lorlanix.color

/** One wall in a capability plan: the wall, its processor and that processor's colour capability. */
data class CapabilityRow(
    val wallName: String,
    val processorName: String,
    val capability: ProcessorColorCapability,
)
