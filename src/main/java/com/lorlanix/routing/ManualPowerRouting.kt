package com.lorlanix.routing

import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.True1Circuit

/**
 * Branch count a circuit gets when Y-cabling is first enabled, and the minimum that
 * removingEmptyYLeg keeps.
 */
const val Y_CABLE_DEFAULT_LEGS = 2

/**
 * Manual structural edits to circuit power routing. Adding a panel appends it to the circuit's
 * panel chain and, when the circuit has (or is given) Y-cable branches, to one of those legs.
 */
fun PowerWiringData.addingPanelToCircuit(
    coord: PanelCoord,
    circuitID: String,
    yCableEnabled: Boolean,
    targetLeg: Int? = null
): PowerWiringData =
    copy(distros = distros.map { d ->
        d.copy(socapexOutputs = d.socapexOutputs.map { o ->
            o.copy(circuits = o.circuits.map { c ->
                if (c.id.toString() != circuitID || c.panelChain.contains(coord)) return@map c
                // With no branches yet and Y enabled, the existing chain becomes leg 0 and leg 1
                // starts empty; with Y disabled, branches stay null.
                val branches = c.yCableBranches
                    ?: if (yCableEnabled) listOf(c.panelChain, emptyList<PanelCoord>()) else null
                val newBranches = branches?.let { bs ->
                    // An explicit leg is clamped to the existing legs; otherwise the shortest leg is used.
                    val targetIdx =
                        targetLeg?.coerceIn(0, bs.lastIndex)
                            ?: bs.indices.minByOrNull { bs[it].size } ?: 0
                    // Exactly one leg gains the coord, so every panel sits in the chain and in at
                    // most one leg.
                    bs.mapIndexed { i, b -> if (i == targetIdx) b + coord else b }
                }
                // The early return above skips circuits already holding coord, so repeat calls add
                // no duplicate.
                c.copy(panelChain = c.panelChain + coord, yCableBranches = newBranches)
            })
        })
    })

/** Add one more Y leg (empty until panels are assigned to that leg). */
fun PowerWiringData.addingYLegToCircuit(circuitID: String): PowerWiringData =
    mapCircuit(circuitID) { c ->
        val current = c.yCableBranches
            ?: listOf(c.panelChain, emptyList<PanelCoord>())
        // A circuit with no branches first gets the default two, so this yields three legs (chain,
        // empty, empty).
        c.copy(yCableBranches = current + listOf(emptyList()))
    }

/** Remove the last empty Y leg; keeps at least the designed split (2 branches) and non-empty legs. */
fun PowerWiringData.removingEmptyYLeg(circuitID: String): PowerWiringData =
    mapCircuit(circuitID) { c ->
        val legs = c.yCableBranches ?: return@mapCircuit c
        // Never drops below the default split, even if the extra legs are empty.
        if (legs.size <= Y_CABLE_DEFAULT_LEGS) return@mapCircuit c
        // Only the trailing leg is checked; an empty leg before a non-empty last one is left
        // alone.
        if (!legs.last().isEmpty()) return@mapCircuit c
        c.copy(yCableBranches = legs.dropLast(1))
    }

/**
 * Applies transform to every circuit whose id string matches; an unmatched id returns an equal
 * copy.
 */
private fun PowerWiringData.mapCircuit(
    circuitID: String,
    transform: (True1Circuit) -> True1Circuit
): PowerWiringData =
    copy(distros = distros.map { d ->
        d.copy(socapexOutputs = d.socapexOutputs.map { o ->
            o.copy(circuits = o.circuits.map { c ->
                if (c.id.toString() != circuitID) c else transform(c)
            })
        })
    })
