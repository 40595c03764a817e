package com.lorlanix.models

/** A proc number paired with one of its port ids. */
data class ProcPortLabel(
    val procNumber: Double,
    val portID: XDPortID,
)
