/*
 * Saves the project by encoding a snapshot of the store. It overwrites the opened file when names
 * match, or else creates a file. Only on success does it record the file as recent, mark the store
 * clean and keep the data hash.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.encodeProject
import com.lorlanix.persistence.snapshotProjectData

internal suspend fun persistProject(
    store: ProjectStore,
    gateway: ProjectFileGateway,
    currentRef: MutableState<ProjectRef?>,
    loadedHash: MutableState<Int?>,
) {
    val data = encodeProject(snapshotProjectData(store))
    val ref = currentRef.value
    val name = store.projectName.value
    // For example, a file named "Stage.ledproject" gives "Stage", which matches a project named
    // Stage. A renamed project goes to the create branch.
    val refBase = ref?.displayName?.removeSuffix(".ledproject")

    if (ref != null && refBase == name) {
        // Overwrite the opened file in place.
        if (gateway.saveProject(ref, data)) {
            gateway.addRecent(ref)
            store.markClean()
            loadedHash.value = data.contentHashCode()
        }
    } else {
        // New or renamed project.
        val saved = gateway.createProject(name, data)
        // If creation fails, the ref, dirty state and hash stay as they were.
        if (saved != null) {
            currentRef.value = saved
            gateway.addRecent(saved)
            store.markClean()
            loadedHash.value = data.contentHashCode()
        }
    }
}
