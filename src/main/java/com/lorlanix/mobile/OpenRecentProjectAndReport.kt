package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore

/** Reopens a recent project and reports when it can't be opened. */
suspend fun openRecentProjectAndReport(
    store: ProjectStore,
    gateway: ProjectFileGateway,
    ref: ProjectRef,
    openError: MutableState<String?>,
    catalogExtras: MutableState<List<CatalogProduct>>,
    importCandidates: MutableState<List<CustomProduct>>,
    currentRef: MutableState<ProjectRef?>,
    loadedHash: MutableState<Int?>,
    externalUpdate: MutableState<ByteArray?>,
    inProject: MutableState<Boolean>,
) {
    // Cleared first so an earlier attempt's message never outlives this one.
    openError.value = null
    val file = gateway.openRecent(ref)
    // Unlike the picker flow, a null file here counts as a failure and gets reported.
    if (file == null || !openBytes(store, gateway, catalogExtras, importCandidates, currentRef, loadedHash, externalUpdate, inProject, file)) {
        // Uses the ref's name because file may be null here.
        openError.value = "Couldn't open ${ref.displayName}"
    }
}
