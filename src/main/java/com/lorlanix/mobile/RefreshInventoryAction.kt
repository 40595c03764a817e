/*
 * Marks the caller as busy while the gateway re-reads the linked inventory, then writes the
 * outcome into the caller's status, match list and default-project states.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.gear.rules.EmbeddedInventory

/** Re-reads the linked inventory and reports the result. */
internal suspend fun refreshInventoryAction(
    gateway: ProjectFileGateway,
    busy: MutableState<Boolean>,
    inventoryStatus: MutableState<String?>,
    matched: MutableState<List<EmbeddedInventory>>,
    matchDefaultProject: MutableState<String?>,
) {
    busy.value = true
    // Uses the same reporter as the link action, so both flows update those states the same way.
    reportInventoryLinkResult(
        inventoryStatus, matched, matchDefaultProject,
        MobileInventoryLink.refresh(gateway),
    )
    busy.value = false
}
