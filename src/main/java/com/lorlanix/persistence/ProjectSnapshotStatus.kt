/*
 * Two-value status marking a snapshot as either new or updated.
 */
package com.lorlanix.persistence

enum class ProjectSnapshotStatus {
    NEW,
    UPDATED,
}
