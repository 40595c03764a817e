package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.encodeProject
import com.lorlanix.persistence.snapshotProjectData
import kotlin.text.removeSuffix

class SaveProjectAction(
    private val store: ProjectStore,
    private val gateway: ProjectFileGateway,
    private val currentRef: MutableState<ProjectRef?>,
    private val loadedHash: MutableState<Int?>,
) {
    suspend operator fun invoke() {
        // The bytes are encoded once, so the hash stored below matches exactly what was written.
        val bytes = encodeProject(snapshotProjectData(store))
        val ref = getCurrentRef(currentRef)
        val name = store.projectName.value
        // Save in place only when there is a current file whose name, without the
        // ".ledproject" extension, still matches the project name.
        val sameName = ref?.displayName?.removeSuffix(".ledproject") == name
        if (ref != null && sameName) {
            // On a failed write nothing changes, the store stays dirty and the old hash is kept.
            if (gateway.saveProject(ref, bytes)) {
                gateway.addRecent(ref)
                store.markClean()
                // The content hash of the saved bytes becomes the baseline for later change
                // checks.
                setLoadedHash(loadedHash, bytes.contentHashCode())
            }
        } else {
            // Save As (first save, or the name changed).
            val newRef = gateway.createProject(name, bytes)
            if (newRef != null) {
                setCurrentRef(currentRef, newRef)
                gateway.addRecent(newRef)
                store.markClean()
                setLoadedHash(loadedHash, bytes.contentHashCode())
            }
        }
    }
}
