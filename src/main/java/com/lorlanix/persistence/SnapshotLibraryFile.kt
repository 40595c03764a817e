package com.lorlanix.persistence

import kotlinx.serialization.Serializable

/**
 * Portable snapshot-library file: a format tag and version, the export time, and the
 * exported [snapshots].
 */
@Serializable
data class SnapshotLibraryFile(
    val format: String = "lorlanix-snapshots",
    val version: Int = 1,
    val exportedAt: Long = 0L,
    val snapshots: List<ScreenSnapshot> = emptyList(),
)
