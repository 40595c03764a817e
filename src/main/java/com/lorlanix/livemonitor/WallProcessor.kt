package com.lorlanix.livemonitor

/** A physical processor driving (part of) a wall. */
data class WallProcessor(val processorIndex: Int, val number: Double, val ip: String)
