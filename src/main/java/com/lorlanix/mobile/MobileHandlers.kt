/*
 * Helpers that the mobile UI calls to change state it holds in Compose state objects and pass
 * through to the project store. The caller owns every state holder; these functions only read and
 * write the holders they are given. openBytes decodes a file and, only if decoding succeeds, loads
 * it into the store, works out the products offered for import and records the file's reference
 * and byte hash. generate runs in the caller's coroutine scope: it saves breakouts and their
 * assignments to the store, builds one or more PDFs, then shares them and dismisses, or leaves a
 * message in the error state.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.gear.rules.EmbeddedInventory
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProductLibrary
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SummaryBreakout
import com.lorlanix.models.newProductCandidates
import com.lorlanix.persistence.decodeProject
import com.lorlanix.ui.exports.pdf.ExportedPdf
import com.lorlanix.ui.exports.pdf.generateSummaryPdf
import com.lorlanix.ui.exports.pdf.generateSummaryPdfBreakouts
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads an opened project file into [store]. Returns false, changing nothing, when the bytes do
 * not decode; otherwise the file becomes the current one and a recent.
 */
internal fun openBytes(
    store: ProjectStore,
    gateway: ProjectFileGateway,
    catalogExtras: MutableState<List<CatalogProduct>>,
    importCandidates: MutableState<List<CustomProduct>>,
    currentRef: MutableState<ProjectRef?>,
    loadedHash: MutableState<Int?>,
    externalUpdate: MutableState<ByteArray?>,
    inProject: MutableState<Boolean>,
    opened: OpenedProjectFile,
): Boolean {
    // A file that does not decode returns here, before any state is written, so the open project
    // stays as it was.
    val data = decodeProject(opened.bytes) ?: return false
    store.loadProject(data)
    // This runs after loadProject, so the catalog extras are linked into the project just loaded.
    store.relinkCatalogProducts(catalogExtras.value)
    // The project's own products not yet in the user's library are offered for import.
    importCandidates.value = newProductCandidates(
        data.customProducts ?: emptyList(), data.walls, ProductLibrary.load(),
        catalogExtras.value.map { it.displayName }.toSet(),
    )
    setCurrentRef(currentRef, opened.ref)
    // contentHashCode hashes the byte contents rather than the array object, so two reads of the
    // same file give the same value.
    setLoadedHash(loadedHash, opened.bytes.contentHashCode())
    // Any pending external update is dropped once a new file is loaded.
    externalUpdate.value = null
    gateway.addRecent(opened.ref)
    inProject.value = true
    return true
}

internal fun setOpenError(openError: MutableState<String?>, message: String?) {
    openError.value = message
}

internal fun getCurrentRef(currentRef: MutableState<ProjectRef?>): ProjectRef? = currentRef.value

internal fun setCurrentRef(currentRef: MutableState<ProjectRef?>, ref: ProjectRef?) {
    currentRef.value = ref
}

internal fun setLoadedHash(loadedHash: MutableState<Int?>, hash: Int?) {
    loadedHash.value = hash
}

internal fun setRenaming(renaming: MutableState<Boolean>, on: Boolean) {
    renaming.value = on
}

internal fun setEditingWall(editing: MutableState<ScreenWall?>, wall: ScreenWall?) {
    editing.value = wall
}

/** Marks the intro as played, then opens [ref]. */
internal fun openRecentAndSkipIntroAnimation(
    onOpenRecent: (ProjectRef) -> Unit,
    ref: ProjectRef,
    introAnimatedIn: MutableState<Boolean>,
) {
    // The flag is set before onOpenRecent runs, so the intro already counts as played while the
    // project opens.
    introAnimatedIn.value = true
    onOpenRecent(ref)
}

/** Shows what an inventory folder read gave; null means the folder could not be read. */
internal fun reportInventoryLinkResult(
    inventoryStatus: MutableState<String?>,
    matched: MutableState<List<EmbeddedInventory>>,
    matchDefaultProject: MutableState<String?>,
    inventories: List<EmbeddedInventory>?,
) {
    // A null result changes only the status; the matched list and the default project keep their
    // earlier values.
    if (inventories == null) {
        inventoryStatus.value = "Couldn't read the inventory folder"
        return
    }
    matched.value = inventories
    // This is null when the link has no default inventory.
    matchDefaultProject.value = MobileInventoryLink.defaultInventory?.id
    inventoryStatus.value =
        if (inventories.isEmpty()) "No .csv inventories in the folder" else "${inventories.size} inventories linked"
}

/** Adds a breakout named by the pending name field and clears the field; a blank name adds none. */
internal fun addBreakout(list: SnapshotStateList<SummaryBreakout>, nameState: MutableState<String>) {
    // A name of only spaces trims to empty, so nothing is added and the field keeps its text.
    val name = nameState.value.trim()
    if (name.isEmpty()) return
    // Each breakout gets a fresh random id, so two breakouts with the same name stay distinct.
    list.add(SummaryBreakout(id = UUID.randomUUID(), name = name))
    nameState.value = ""
}

/**
 * Builds the summary PDF (one per breakout when [exportForBreakout] is on) and hands the files to
 * [onShare]; failures end up in [error].
 */
internal fun generate(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    store: ProjectStore,
    breakouts: SnapshotStateList<SummaryBreakout>,
    assignments: SnapshotStateMap<UUID, UUID?>,
    text: TextMeasurer,
    onShare: (List<ExportedPdf>) -> Unit,
    onDismiss: () -> Unit,
    exportForBreakout: MutableState<Boolean>,
    gearListByScreen: MutableState<Boolean>,
) {
    scope.launch {
        working.value = true
        error.value = ""
        try {
            // Screens mapped to null are unassigned and are dropped, so {s1→b1, s2→null} becomes
            // {s1→b1}.
            val assigned = assignments.mapNotNull { (screen, breakout) -> breakout?.let { screen to it } }.toMap()
            // Breakouts and assignments are saved to the store before the PDFs are built, so they
            // stay saved even when building fails.
            store.setSummaryBreakouts(breakouts.toList())
            store.setSummaryBreakoutAssignments(assigned)
            val pdfs = if (exportForBreakout.value) {
                val result = generateSummaryPdfBreakouts(store, breakouts.toList(), assigned, text)
                // Some breakouts can fail while others still build; the message is set, but any
                // files that were built are still shared below.
                if (result.failedBreakouts.isNotEmpty()) error.value = "Couldn't build ${result.failedBreakouts.joinToString()}"
                result.files
            } else {
                // A null PDF gives an empty list, which leads to "Nothing to export".
                listOfNotNull(generateSummaryPdf(store, text, gearListByScreen.value))
            }
            if (pdfs.isNotEmpty()) {
                onShare(pdfs)
                onDismiss()
            } else if (error.value.isEmpty()) {
                error.value = "Nothing to export"
            }
        } catch (e: Exception) {
            error.value = e.message ?: "Couldn't build the PDF"
        } finally {
            // The finally block clears the working flag on success, on failure and on an
            // exception.
            working.value = false
        }
    }
}
