package com.lorlanix.gear

import com.lorlanix.models.HandAssignmentDelta
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProductType
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.processorGroupKeyOf
import kotlin.math.max

/**
 * Filters below read only walls; contextWalls defaults to the same list when not given.
 */
class GearCalculator(
    val walls: List<ScreenWall>,
    val groups: List<ProcessorGroup>,
    private val contextWalls: List<ScreenWall> = walls,
    /** Manual hand-assignment adjustments, keyed by processor group key. */
    private val handDeltas: Map<String, HandAssignmentDelta> = emptyMap(),
    /** Optional manual processor gear. */
    private val manualProcessorGear: HandAssignmentDelta = HandAssignmentDelta()
) {

    /**
     * Optional stock resolver: key to quantity on hand.
     */
    private var stockResolver: ((String) -> Int)? = null

    /**
     * Units come from the wiring count when it is set, else from processorsNeeded, plus the manual
     * delta. Clamped at zero, so a negative delta larger than the base gives 0; e.g. base 3 with
     * delta -5 yields 0.
     */
    private fun getUnitsAfterAssignment(group: ProcessorGroup): Int = max(
        0,
        (group.processorsFromWiring ?: group.processorsNeeded) + getHandDelta(group).processors
    )

    /**
     * Falls back to an all-default delta when no adjustments exist, when the group's walls give no
     * key, or when the key has no entry.
     */
    private fun getHandDelta(group: ProcessorGroup): HandAssignmentDelta {
        // Skips building the group key when there are no adjustments to look up.
        if (handDeltas.isEmpty()) return HandAssignmentDelta()
        val key = processorGroupKeyOf(group.walls) ?: return HandAssignmentDelta()
        return handDeltas[key] ?: HandAssignmentDelta()
    }

    /**
     * Same rule as processor units: the combined wiring box count wins over xdBoxesNeeded, the
     * delta is added, and the result never drops below zero.
     */
    private fun getBoxesAfterAssignment(group: ProcessorGroup): Int = max(
        0,
        (group.xdBoxesFromWiringCombined ?: group.xdBoxesNeeded) +
            getHandDelta(group).distributionBoxes
    )

    private fun getGp(): List<ScreenWall> = walls.filter { it.product == ProductType.GRAPHITE }
    private fun getGpH(): List<ScreenWall> = walls.filter { it.product == ProductType.GRAPHITE_HALF }
    private fun getGpC(): List<ScreenWall> = walls.filter { it.product == ProductType.GP_CORNER }
    private fun getBo(): List<ScreenWall> = walls.filter { it.product == ProductType.BLACK_ONYX }
    private fun getBo2(): List<ScreenWall> = walls.filter { it.product == ProductType.ROE_BO2 }
    /**
     * BLACK_ONYX and ROE_BO2 walls are treated as one family for the rigging splits below.
     */
    private fun getBoAll(): List<ScreenWall> = getBo() + getBo2()
    private fun getCb(): List<ScreenWall> = walls.filter { it.product == ProductType.CARBON3 }
    private fun getAb(): List<ScreenWall> = walls.filter { it.product == ProductType.ABSEN_PL25 }
    private fun getDm39(): List<ScreenWall> = walls.filter { it.product == ProductType.ROE_DIAMOND39 }
    private fun getDm26(): List<ScreenWall> = walls.filter { it.product == ProductType.ROE_DIAMOND26 }
    private fun getBp3(): List<ScreenWall> = walls.filter { it.product == ProductType.ROE_BLACK_PEARL3 }
    private fun getBp2(): List<ScreenWall> = walls.filter { it.product == ProductType.ROE_BLACK_PEARL2_V2 }
    private fun getCb5(): List<ScreenWall> = walls.filter { it.product == ProductType.ROE_CARBON5 }
    private fun getCb8(): List<ScreenWall> = walls.filter { it.product == ProductType.ROE_CARBON8 }

    /**
     * Rigging splits keep only HANGING or FLOOR walls of each product, so walls with any other
     * rigging value appear in neither list.
     */
    private fun getGpHanging(): List<ScreenWall> = getGp().filter { it.rigging == RiggingMethod.HANGING }
    private fun getGpFloor(): List<ScreenWall> = getGp().filter { it.rigging == RiggingMethod.FLOOR }
    private fun getGpHFloor(): List<ScreenWall> = getGpH().filter { it.rigging == RiggingMethod.FLOOR }
    private fun getGpHHanging(): List<ScreenWall> = getGpH().filter { it.rigging == RiggingMethod.HANGING }
    private fun getGpCHanging(): List<ScreenWall> = getGpC().filter { it.rigging == RiggingMethod.HANGING }
    private fun getGpCFloor(): List<ScreenWall> = getGpC().filter { it.rigging == RiggingMethod.FLOOR }
    private fun getBoHanging(): List<ScreenWall> = getBoAll().filter { it.rigging == RiggingMethod.HANGING }
    private fun getBoFloor(): List<ScreenWall> = getBoAll().filter { it.rigging == RiggingMethod.FLOOR }
    private fun getCbHanging(): List<ScreenWall> = getCb().filter { it.rigging == RiggingMethod.HANGING }

}
