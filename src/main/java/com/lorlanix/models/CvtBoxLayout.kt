package com.lorlanix.models

/** A single CVT box with its processor ranges and port allocation. */
data class CvtBoxLayout(
    val boxNumber: Int,
    /** Processor ranges mapped to this box. */
    val procRanges: List<IntRange>,
    /** Slots, each assigned to a box port label and a processor port (or null). */
    val slots: List<CvtPortSlot>,
)
