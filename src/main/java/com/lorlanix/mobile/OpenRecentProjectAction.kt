/*
 * Reopens a known project reference through the gateway and loads it with openBytes, on the same
 * path OpenProjectAction takes.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore

class OpenRecentProjectAction(
    private val gateway: ProjectFileGateway,
    private val ref: ProjectRef,
    private val openError: MutableState<String?>,
    private val store: ProjectStore,
    private val catalogExtras: MutableState<List<CatalogProduct>>,
    private val importCandidates: MutableState<List<CustomProduct>>,
    private val currentRef: MutableState<ProjectRef?>,
    private val loadedHash: MutableState<Int?>,
    private val externalUpdate: MutableState<ByteArray?>,
    private val inProject: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The old error is cleared before the attempt, so only this attempt's outcome shows.
        setOpenError(openError, null)
        val opened = gateway.openRecent(ref)
        // Unlike OpenProjectAction, a null result from the gateway counts as a failure. Both a
        // null open and a false openBytes result give the same error.
        if (opened == null || !openBytes(
                store, gateway, catalogExtras, importCandidates,
                currentRef, loadedHash, externalUpdate, inProject, opened,
            )
        ) setOpenError(openError, "Couldn't open ${ref.displayName}")
    }
}
