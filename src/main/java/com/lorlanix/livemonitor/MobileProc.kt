/*
 * Pairs one processor address with its latest snapshot and reachability.
 */
package com.lorlanix.livemonitor

/**
 * Defaults mean nothing read yet: no snapshot, offline.
 */
data class MobileProc(
    val ip: String,
    val snapshot: ProcessorSnapshot? = null,
    val online: Boolean = false,
)
