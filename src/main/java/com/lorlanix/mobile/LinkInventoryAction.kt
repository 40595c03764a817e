package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.gear.rules.EmbeddedInventory

/** Links an inventory folder through the gateway, then reports what was found. */
internal suspend fun linkInventoryAction(
    gateway: ProjectFileGateway,
    busy: MutableState<Boolean>,
    linkedFolder: MutableState<ProjectRef?>,
    inventoryStatus: MutableState<String?>,
    matched: MutableState<List<EmbeddedInventory>>,
    matchDefaultProject: MutableState<String?>,
) {
    // Busy is reset on every exit, including an exception or cancellation from the link call.
    busy.value = true
    try {
        // A null result means nothing was linked, so the folder and status stay unchanged.
        MobileInventoryLink.link(gateway)?.let { inv ->
            linkedFolder.value = MobileInventoryLink.folder
            reportInventoryLinkResult(inventoryStatus, matched, matchDefaultProject, inv)
        }
    } finally {
        busy.value = false
    }
}
