package com.lorlanix.persistence

/**
 * Result of planning a snapshot-library import: [toSave] holds the snapshots that should be
 * written; the counts tell how many were added, updated and skipped.
 */
class SnapshotImportPlan(
    val toSave: List<ScreenSnapshot>,
    val added: Int,
    val updated: Int,
    val skipped: Int,
)
