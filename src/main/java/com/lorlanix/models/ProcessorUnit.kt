package com.lorlanix.models

import java.util.UUID

/**
 * One numbered processor unit and the screens it drives.
 */
data class ProcessorUnit(
    val number: Double,
    val autoNumber: Double,
    val processorType: ProcessorType,
    val rasterWidth: Int,
    val rasterHeight: Int,
    val portsUsed: Int,
    val portsTotal: Int,
    /** The screens this processor drives. */
    val screens: List<ProcUnitScreen>,
    /** Identity of the group this unit belongs to. */
    val groupKey: String,
    val localIndex: Int,
    /** Non-null ⇒ a backup that mirrors the unit with this number. */
    val mirrorsNumber: Double? = null,
    /** Non-null ⇒ this unit is a clone of the unit with this number. */
    val cloneOfNumber: Double? = null,
    /** Key of the clone's source (null if not a clone). */
    val cloneOfKey: String? = null,
    /** Screens assigned to this processor by hand. */
    val assignedScreenIDs: Set<UUID> = emptySet(),
    /** True for a unit created by a hand assignment. */
    val handAssigned: Boolean = false,
) {
    /** A unit that mirrors another one is a backup. */
    val isBackup: Boolean get() = mirrorsNumber != null

    /** The used ports exceed the unit's total. */
    val isOverPorts: Boolean get() = portsUsed > portsTotal
}
