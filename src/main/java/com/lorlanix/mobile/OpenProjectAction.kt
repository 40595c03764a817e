/*
 * Opens a project through the gateway, then passes the result to openBytes, which loads it into
 * the store and the shared state holders. If openBytes returns false, an error naming the file is
 * set.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore

class OpenProjectAction(
    private val gateway: ProjectFileGateway,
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
        // Clears any earlier error first, so a stale message does not survive a new attempt.
        setOpenError(openError, null)
        // A null result returns without setting an error.
        val opened = gateway.openProject() ?: return
        if (!openBytes(
                store, gateway, catalogExtras, importCandidates,
                currentRef, loadedHash, externalUpdate, inProject, opened,
            )
        ) {
            setOpenError(openError, "Couldn't read ${opened.ref.displayName}")
        }
    }
}
