package com.lorlanix.persistence

/**
 * A candidate snapshot paired with whether it is new or an update.
 */
data class ProjectSnapshotSuggestion(
    val snapshot: ScreenSnapshot,
    val status: ProjectSnapshotStatus,
)
