/*
 * Compares physical processor zones by minX in ascending order.
 */
package com.lorlanix.routing

private class ProcessorZonesPhysicalComparator2 : Comparator<WiringAutoRouter.ProcessorZonePhysical> {
    override fun compare(a: WiringAutoRouter.ProcessorZonePhysical, b: WiringAutoRouter.ProcessorZonePhysical): Int {
        compareValues(a.minX, b.minX).let { c -> if (c != 0) return c }
        // Equal minX values give zero, since no secondary key breaks the tie.
        return 0
    }
}
