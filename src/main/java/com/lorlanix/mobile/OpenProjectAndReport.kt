/*
 * Runs the open flow for a project the user picks: it gets a file from the gateway and loads it
 * into the shared states through openBytes. If loading fails, it puts a readable message in
 * openError.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore

/** Opens a project chosen by the user and reports when it can't be read. */
suspend fun openProjectAndReport(
    store: ProjectStore,
    gateway: ProjectFileGateway,
    openError: MutableState<String?>,
    catalogExtras: MutableState<List<CatalogProduct>>,
    importCandidates: MutableState<List<CustomProduct>>,
    currentRef: MutableState<ProjectRef?>,
    loadedHash: MutableState<Int?>,
    externalUpdate: MutableState<ByteArray?>,
    inProject: MutableState<Boolean>,
) {
    openError.value = null
    // A null from the gateway returns quietly, so openError stays cleared.
    val file = gateway.openProject() ?: return
    if (!openBytes(store, gateway, catalogExtras, importCandidates, currentRef, loadedHash, externalUpdate, inProject, file)) openError.value = "Couldn't read ${file.ref.displayName}"
}
