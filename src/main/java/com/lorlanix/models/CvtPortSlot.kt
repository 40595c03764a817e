package com.lorlanix.models

/** A single CVT port slot: box port label and associated processor port. */
data class CvtPortSlot(
    /** Box-side port label. */
    val boxPortLabel: Int,
    /** Processor port number, or null if this slot is unused. */
    val procPort: Int?,
)
