package com.lorlanix.models

import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.screenDisplayName
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max

/** Group key of a wall: its parent (subgroup) id, else its processor group id,
 *  else the primary wall's own id. Used to match per-unit configs. */
fun processorGroupKey(parentID: java.util.UUID?, groupID: java.util.UUID?, primaryWallID: java.util.UUID): String =
    (parentID ?: groupID ?: primaryWallID).toString()

/**
 * The displayed number for a processor: the user's per-unit `displayNumber`
 * override when set, otherwise the auto-allocation number.
 */
fun effectiveProcessorNumber(autoNumber: Int, groupKey: String, localIndex: Int, configs: List<ProcessorConfig>): Double =
    configs.find { it.groupKey == groupKey && it.localIndex == localIndex }?.displayNumber ?: autoNumber.toDouble()

/** Whole numbers render bare ("12"); fractional ones keep their decimal. */
fun procNumLabel(n: Double): String = if (n % 1.0 == 0.0) "${n.toInt()}" else "$n"

/**
 * A wall's indivisible assignment atom — the unit of processor allocation.
 * A locked group (Unified/Mirror) is allocated as a whole, so a selection that
 * touches one member always assigns the entire group; an ungrouped wall is its
 * own atom.
 */
fun assignmentAtom(wall: ScreenWall, allWalls: List<ScreenWall>): List<ScreenWall> {
    val gid = wall.processorGroupID ?: return listOf(wall)
    val members = allWalls.filter { it.processorGroupID == gid && !it.isEmpty && !it.isProjector }
    val head = members.firstOrNull() ?: return listOf(wall)
    return if ((head.groupUnifiedMode || head.groupMirrorMode) && members.isNotEmpty()) members
    else listOf(wall)
}

/** True when [wall] belongs to a locked group and must be assigned as part of it. */
fun isLockedGroupMember(wall: ScreenWall, allWalls: List<ScreenWall>): Boolean =
    assignmentAtom(wall, allWalls).size > 1

/** One wall per distinct processor group (or ungrouped wall id) in [groupWalls]. */
private fun wiringOwners(groupWalls: List<ScreenWall>): List<ScreenWall> {
    val seen = linkedSetOf<java.util.UUID>()
    // linkedSetOf.add returns true only the first time a key is seen, so this keeps the first wall
    // of each processor group (or each ungrouped wall) in input order and drops the rest.
    return groupWalls.filter { seen.add(it.processorGroupID ?: it.id) }
}

/**
 * The single signal-wiring source for a group: a single owner's wiring as is,
 * otherwise the assignments of every distinct owner pooled together. Returns
 * null when nothing is routed.
 */
private fun mergedGroupWiring(groupWalls: List<ScreenWall>): SignalWiringData? {
    val owners = wiringOwners(groupWalls)
    // With one owner or none, the wiring is returned untouched, so it may be null or have an empty
    // assignment list; pooling only happens for two or more owners.
    if (owners.size <= 1) return owners.firstOrNull()?.signalWiring
    val merged = owners.flatMap { it.signalWiring?.assignments ?: emptyList() }
    // An empty pool becomes null, so callers treat "several owners, none routed" the same as "no
    // wiring at all".
    return if (merged.isEmpty()) null else SignalWiringData(merged)
}

fun deriveProcessorUnits(
    allWalls: List<ScreenWall>,
    configs: List<ProcessorConfig> = emptyList()
): List<ProcessorUnit> {
    val units = mutableListOf<ProcessorUnit>()
    var offset = 0
    val seenGroups = mutableSetOf<java.util.UUID>()
    val seenParents = mutableSetOf<java.util.UUID>()
    for (w in allWalls) {
        if (w.isEmpty || w.isProjector) continue
        // A wall with a subgroupID is allocated per subgroup; otherwise per
        // processor group; an ungrouped wall stands alone.
        val parentID = w.subgroupID
        val gid = w.processorGroupID
        val groupWalls = when {
            parentID != null -> {
                // Set.add is false when this subgroup was already handled by an earlier member, so
                // each subgroup is emitted once.
                if (!seenParents.add(parentID)) continue
                allWalls.filter { it.subgroupID == parentID && !it.isEmpty && !it.isProjector }
            }
            gid != null -> {
                // The same once-per-group rule applies to processor groups without a subgroup.
                if (!seenGroups.add(gid)) continue
                allWalls.filter { it.processorGroupID == gid && !it.isEmpty && !it.isProjector }
            }
            else -> listOf(w)
        }
        // If every member is empty or a projector, the group yields no units.
        if (groupWalls.isEmpty()) continue
        // When any member has a canvas-remap fold, slice positions include
        // each wall's canvasRemapShiftX.
        val groupFolded = groupWalls.any { it.hasCanvasRemapFold }
        // At least one primary card is kept even when the router reports zero, so every group
        // yields a unit.
        val unified = max(1, WiringAutoRouter.baseProcessorCount(groupWalls))
        // `full` is never below `unified`; indices from `unified` up to `full` are backups.
        val full = max(unified, WiringAutoRouter.processorCount(groupWalls))
        val primary = groupWalls.first()
        val proc = primary.processorType
        // The whole group's wiring, read once for counts, slices and labels.
        val wiring = mergedGroupWiring(groupWalls)
        // The key follows subgroup, then processor group, then the primary's id, matching
        // processorGroupKey.
        val groupKey = processorGroupKey(parentID, gid, primary.id)
        // Whether any card of this group was placed by hand.
        val manualGroup = configs.any { it.groupKey == groupKey && it.isManual }
        // The processor indices the router reports as driving a tile; null
        // means every index up to `full` is emitted.
        val liveIdx = WiringAutoRouter.liveProcessorIndices(groupWalls, manual = manualGroup)
        for (localIdx in 0 until full) {
            // Auto numbers are 1-based and continue across groups. Example: offset 4, localIdx 0
            // gives 5.
            val autoNumber = (offset + localIdx + 1).toDouble()
            val number = effectiveProcessorNumber(offset + localIdx + 1, groupKey, localIdx, configs)
            // A backup index mirrors the primary `unified` slots before it.
            val mirrorsNumber = if (localIdx >= unified) {
                // A backup borrows the number of the primary it mirrors. Example: with unified 2,
                // localIdx 3 mirrors localIdx 1, so with offset 0 it shows primary number 2 (or
                // that slot's override).
                effectiveProcessorNumber(offset + (localIdx - unified) + 1, groupKey, localIdx - unified, configs)
            } else null
            // The config for this exact card, found by group key and local index. Below it is the
            // guard: a card the router reports as dead is kept only if it backs a live primary, is
            // manual, or has hand-placed screens.
            val cfg = configs.find { it.groupKey == groupKey && it.localIndex == localIdx }
            // A card that is neither live nor the backup of a live primary is
            // skipped unless it is manual or has screens placed on it by hand.
            if (liveIdx != null && localIdx !in liveIdx
                && (localIdx < unified || (localIdx - unified) !in liveIdx)
                && cfg?.isManual != true && cfg?.includedScreens?.isNotEmpty() != true) continue

            // Only assignments whose port targets this local index belong to the card; portsUsed
            // counts distinct ports, so a port carrying several chains counts once.
            val unitAsgns = wiring?.assignments?.filter { it.portID.processorIndex == localIdx } ?: emptyList()
            val portsUsed = unitAsgns.map { it.portID }.toSet().size
            val screenIDs = unitAsgns.flatMap { it.panelChain }.map { it.wallID }.toSet()

            // Slice of each wall assigned to this unit. A card that routes only
            // some panels of a wall renders just that slice. If the group has
            // no routing at all, every wall renders whole on each unit; if the
            // group is routed but nothing reaches this unit, it shows no walls.
            val groupUnrouted = wiring == null || wiring.assignments.isEmpty()
            val unitWalls = when {
                screenIDs.isNotEmpty() -> groupWalls.filter { it.id in screenIDs }
                groupUnrouted -> groupWalls
                else -> emptyList()
            }
            val slices = unitWalls.map { sw ->
                val wallAsgns = unitAsgns.filter { a -> a.panelChain.any { it.wallID == sw.id } }
                val ports = wallAsgns.map { it.portID }.toSet().size
                val panels = wallAsgns.flatMap { it.panelChain }.filter { it.wallID == sw.id }
                val cols = panels.map { it.col }
                val rows = panels.map { it.row }
                val minCol = cols.minOrNull()
                val maxCol = cols.maxOrNull()
                val minRow = rows.minOrNull()
                val maxRow = rows.maxOrNull()
                // A slice counts as column-sliced only when the assigned columns span fewer than
                // the wall's width. Example: columns 2..4 on a 6-wide wall give 3 < 6, so the
                // width is 3 * pixelsWide and srcX is 2 * pixelsWide.
                val colSliced = minCol != null && maxCol != null &&
                    (maxCol - minCol + 1) < sw.widthPanels
                // The same test applies vertically, against heightRows.
                val rowSliced = minRow != null && maxRow != null &&
                    (maxRow - minRow + 1) < sw.heightRows
                val widthPx = if (colSliced) (maxCol!! - minCol!! + 1) * sw.pixelsWide else sw.pixelWidth
                // Place the slice at its column position on the group's row
                // (plus the remap shift for folded groups), not packed flush-left.
                val leftPx = (sw.groupPanelCol + if (groupFolded) sw.canvasRemapShiftX else 0) +
                    (minCol?.times(sw.pixelsWide) ?: 0)
                // An unsliced wall reads from x = 0 even if minCol is above 0.
                val srcXpx = if (colSliced) minCol!! * sw.pixelsWide else 0
                // Vertical extent uses the accumulated pixel span of the
                // assigned rows, so half-height rows are accounted for.
                val heightPx = if (rowSliced) sw.rowSpanPx(0, maxRow!! + 1) - sw.rowSpanPx(0, minRow!!)
                    else sw.pixelHeight
                // topPx is offset by the pixel span of the rows above minRow, so half-height rows
                // shift it by half a panel.
                val topPx = sw.groupPanelRow + (minRow?.let { sw.rowSpanPx(0, it) } ?: 0)
                // The source offset is applied only when rows are sliced; a full-height slice
                // reads from row 0.
                val srcYpx = if (rowSliced) sw.rowSpanPx(0, minRow!!) else 0
                WallColSlice(sw, ports, widthPx, leftPx, srcXpx, heightPx, topPx, srcYpx)
            }
            // Shift every slice so the card's top-left slice sits at (0,0).
            val minX = slices.minOfOrNull { it.leftPx } ?: 0
            // With no slices both minimums fall back to 0, and the screens list is empty anyway.
            val minY = slices.minOfOrNull { it.topPx } ?: 0
            val screens = slices.flatMap { sl ->
                val sw = sl.wall
                // A hand-placed window overrides the computed slot (keyed by wall id).
                val placed = cfg?.positionOf(sw.id.toString())
                // Whole-width slices of a folded wall expand into their remap
                // tiles; anything column-sliced renders as one piece.
                val foldable = sw.hasCanvasRemapFold && sl.srcXpx == 0
                    && sl.widthPx == sw.pixelWidth
                if (foldable) {
                    // Only this wall is passed in; allWalls supplies context for the tile layout.
                    val tiles = canvasRemapTiles(listOf(sw), allWalls)
                    val tMinX = tiles.minOf { it.canvasX }
                    val tMinY = tiles.minOf { it.canvasY }
                    // A saved placement sets the base; otherwise the horizontal base comes from the
                    // slice position, but the vertical base uses the wall's groupPanelRow. Tiles are
                    // then laid out relative to their own top-left canvas tile.
                    val baseX = placed?.x ?: (sl.leftPx - minX)
                    val baseY = placed?.y ?: (sw.groupPanelRow - minY)
                    tiles.mapIndexed { ti, t ->
                        ProcUnitScreen(
                            wallID = sw.id,
                            displayName = t.label,
                            colorIndex = t.displayColorIndex,
                            pixelWidth = t.pixelWidth, pixelHeight = t.pixelHeight,
                            pixelsWide = sw.pixelsWide, pixelsTall = sw.pixelsTall,
                            firstRowPx = 0,
                            srcXpx = t.sourceStartCol * sw.pixelsWide,
                            srcYpx = sw.rowSpanPx(0, t.sourceStartRow),
                            rasterX = baseX + (t.canvasX - tMinX),
                            rasterY = baseY + (t.canvasY - tMinY),
                            portsOnUnit = if (ti == 0) sl.ports else 0,
                        )
                    }
                } else {
                    listOf(
                        ProcUnitScreen(
                            wallID = sw.id,
                            displayName = screenDisplayName(sw, allWalls),
                            colorIndex = sw.colorIndex,
                            pixelWidth = sl.widthPx, pixelHeight = sl.heightPx,
                            pixelsWide = sw.pixelsWide, pixelsTall = sw.pixelsTall,
                            // A slice starting at the top of a wall with a first
                            // half row carries the half-row offset.
                            firstRowPx = if (sl.srcYpx == 0 && sw.hasFirstHalfRow) sw.pixelsTall / 2 else 0,
                            srcXpx = sl.srcXpx, srcYpx = sl.srcYpx,
                            rasterX = placed?.x ?: (sl.leftPx - minX),
                            rasterY = placed?.y ?: (sl.topPx - minY),
                            portsOnUnit = sl.ports,
                        )
                    )
                }
            }
            units.add(
                ProcessorUnit(
                    number, autoNumber, processorType = proc,
                    rasterWidth = proc.maxPixelWidth, rasterHeight = proc.maxPixelHeight,
                    portsUsed = portsUsed, portsTotal = primary.usableProcessorPorts,
                    screens = screens, groupKey = groupKey, localIndex = localIdx,
                    mirrorsNumber = mirrorsNumber, cloneOfNumber = null,
                )
            )
        }
        // The offset advances by `unified`, not `full`, so backup indices do not use up processor
        // numbers. Example: a group with unified 2 and full 4 gives autos 1 and 2 to its
        // primaries, and the next group starts at 3.
        offset += unified
    }
    // Manual cards get their own unit at the end, numbered after the rest.
    for (cfg in configs.filter { it.isManual }) {
        // Each manual card takes the next number after all automatic primaries, in config order.
        offset += 1
        // Manual cards are always modelled on this processor type and start with no screens or
        // used ports.
        val proc = ProcessorType.BROMPTON_SX40
        units.add(ProcessorUnit(
            effectiveProcessorNumber(offset, cfg.groupKey, cfg.localIndex, configs), offset.toDouble(), processorType = proc,
            rasterWidth = proc.maxPixelWidth, rasterHeight = proc.maxPixelHeight,
            portsUsed = 0, portsTotal = proc.portsPerUnit, screens = emptyList(),
            groupKey = cfg.groupKey, localIndex = cfg.localIndex,
        ))
    }

    // Engineer hand-placements re-home windows between processors.
    val allocated = applyHandAssignment(units, configs, allWalls)
    // Window clones: each unit also shows, as ghosts, the non-ghost screens of
    // its clone parent and of every unit cloned from it.
    if (configs.all { it.cloneParentKey == null }) return allocated
    // Units are keyed by "groupKey#localIndex". The parent lookup yields null when the clone
    // parent key names no surviving unit.
    val byKey = allocated.associateBy { unitKey(it) }
    return allocated.map { u ->
        val parent = deriveParentKeyOf(configs, u)?.let { byKey[it] }
        val clonesOfThis = allocated.filter { deriveParentKeyOf(configs, it) == unitKey(u) }
        // Ghosts copy only non-ghost screens, so ghosts never produce further ghosts. A unit gets
        // ghosts both from its parent and from its children.
        val ghosts = (listOfNotNull(parent) + clonesOfThis)
            .flatMap { it.screens.filter { s -> !s.isGhost } }
            .map { it.copy(isGhost = true) }
        u.copy(screens = u.screens + ghosts, cloneOfNumber = parent?.number,
            cloneOfKey = parent?.let { unitKey(it) })
    }
}

/**
 * The same key format is used by unitKey and by every config lookup in this file.
 */
fun processorUnitKey(groupKey: String, localIndex: Int) = "$groupKey#$localIndex"

/**
 * Slot labels for card-type processor units — "<chassis> #N · Card M", counted
 * in processor-number order per chassis model and cards-per-chassis. Units
 * without a known chassis model or card count get no label.
 */
fun cardSlotLabels(units: List<ProcessorUnit>, walls: List<ScreenWall>): Map<String, String> {
    val wallByID = walls.associateBy { it.id }
    val out = mutableMapOf<String, String>()
    // Units are grouped by the chassis model and cards-per-chassis of the first wall found on
    // their screens; units with no resolvable wall go into the null group, which is skipped.
    for ((chassis, cards) in units.filter { it.processorType.isCardUnit }.groupBy { u ->
        u.screens.firstNotNullOfOrNull { wallByID[it.wallID] }?.let { it.chassisModelName to it.cardsPerChassis }
    }) {
        if (chassis == null) continue
        val name = chassis.first ?: continue
        val per = chassis.second ?: continue
        // Cards are counted in number order within each group. Example: with per 4, index 5 gives
        // "#2 · Card 2".
        cards.sortedBy { it.number }.forEachIndexed { i, u ->
            out[processorUnitKey(u.groupKey, u.localIndex)] = "$name #${i / per + 1} · Card ${i % per + 1}"
        }
    }
    return out
}

/** Suggested management IP per processor, in number order: Brompton from
 *  192.168.0.50, Novastar from 192.168.0.10, Colorlight from 192.168.1.10.
 *  Helios units take the brand of the first non-Helios processor, or DHCP
 *  when there is none. */
fun defaultProcessorIps(units: List<ProcessorUnit>): Map<String, String> {
    val ordered = units.sortedBy { it.number }
    // Units of other types than Helios that have the same manufacturer name as Helios are also
    // excluded here, because the comparison is by manufacturer name.
    val sharedBrand = ordered
        .firstOrNull { it.processorType.manufacturer != ProcessorType.MEGAPIXEL_HELIOS.manufacturer }
        ?.processorType?.manufacturer
    // There is one counter per brand, advanced as each unit of that brand takes an address, so
    // addresses run consecutively in number order.
    val nextOctet = mutableMapOf("Brompton" to 50, "Novastar" to 10, "Colorlight" to 10)
    return ordered.associate { u ->
        val key = processorUnitKey(u.groupKey, u.localIndex)
        val brand = u.processorType.manufacturer
            .let { if (it == ProcessorType.MEGAPIXEL_HELIOS.manufacturer) sharedBrand else it }
        // A null brand occurs only when every unit is Helios-made; all of them then get DHCP.
        val ip = if (brand == null) "DHCP" else {
            val host = nextOctet.getValue(brand).also { nextOctet[brand] = it + 1 }
            "${subnetFor(brand)}.$host"
        }
        key to ip
    }
}

/** Subnet per manufacturer: Colorlight on 192.168.1.x, everything else on 192.168.0.x. */
private fun subnetFor(brand: String) = if (brand == "Colorlight") "192.168.1" else "192.168.0"

/** Effective address for one processor: the engineer's config override if set,
 *  else the default, else "DHCP". */
fun resolvedProcessorIp(u: ProcessorUnit, configs: List<ProcessorConfig>, defaults: Map<String, String>): String {
    val override = configs.find { it.groupKey == u.groupKey && it.localIndex == u.localIndex }
        ?.ipAddress?.trim().orEmpty()
    // An override that is blank or whitespace-only counts as unset.
    return override.ifEmpty { defaults[processorUnitKey(u.groupKey, u.localIndex)] ?: "DHCP" }
}

/** Stable key for a physical port on a wall. */
fun portLabelKey(wallID: UUID, portID: XDPortID) =
    "$wallID|${portID.processorIndex}|${portID.xdSection.rawValue}|${portID.portNumber}"

/** The wall holding the signal wiring for [wall]'s processor group: the group's
 *  first non-empty, non-projector member, else [wall] itself. */
private fun wiringOwnerFor(wall: ScreenWall, allWalls: List<ScreenWall>): ScreenWall {
    val gid = wall.processorGroupID ?: return wall
    return allWalls.firstOrNull { it.processorGroupID == gid && !it.isEmpty && !it.isProjector } ?: wall
}

/**
 * Processor-assigned labels of the physical ports of hand-assigned screens,
 * keyed by [portLabelKey]. Primaries are re-seated onto free slots of the
 * host unit; mirrors and backups follow the slot of their matching primary.
 */
fun handAssignedPortLabels(
    allWalls: List<ScreenWall>,
    configs: List<ProcessorConfig>
): Map<String, ProcPortLabel> {
    // No hand-assignment → no labels.
    if (configs.all { it.includedScreens.isEmpty() }) return emptyMap()
    val units = deriveProcessorUnits(allWalls, configs)
    val out = mutableMapOf<String, ProcPortLabel>()
    for (u in units.filter { !it.isBackup && it.assignedScreenIDs.isNotEmpty() }) {
        val hostCfg = configs.find { it.groupKey == u.groupKey && it.localIndex == u.localIndex }
        // XD redundancy is a per-wall flag on the host's group.
        val hostWall = allWalls.firstOrNull {
            !it.isEmpty && !it.isProjector &&
                processorGroupKey(it.subgroupID, it.processorGroupID, it.id) == u.groupKey
        }
        val hostWiring = hostWall?.signalWiring
        // When no host wall matches the unit's group key, redundancy is assumed.
        val hostRedundancy = hostWall?.signalRedundant ?: true
        val xd = u.processorType.usesXDBoxes
        // XD units have 10 ports in each of sections A–D; other types are treated as one section A
        // of portsPerUnit ports.
        val portsPerSection = if (xd) 10 else u.processorType.portsPerUnit
        val allSections = if (xd) listOf(XDSection.A, XDSection.B, XDSection.C, XDSection.D)
            else listOf(XDSection.A)
        // With XD redundancy, primaries are seated only on A and C, leaving B and D for their
        // mirrors.
        val primarySections = if (xd && hostRedundancy) listOf(XDSection.A, XDSection.C) else allSections
        // Slots taken by the host's own screens on this unit.
        val nativeWallIDs = u.screens
            .filter { !it.isGhost && it.wallID !in u.assignedScreenIDs }
            .map { it.wallID }.toSet()
        // Ports already used on this unit by the host's own, non-guest walls start out as
        // occupied, so guests never land on them.
        val occupied = hostWiring?.assignments
            ?.filter { a -> a.portID.processorIndex == u.localIndex &&
                a.panelChain.any { it.wallID in nativeWallIDs } }
            ?.map { it.portID.xdSection to it.portID.portNumber }?.toMutableSet()
            ?: mutableSetOf()
        // This is the number of the backup unit mirroring this host; backup labels fall back to
        // the host number when there is none.
        val backupNumber = units.firstOrNull { it.isBackup && it.mirrorsNumber == u.number }?.number
        // Group guests by the wall that owns their wiring.
        val guests = u.assignedScreenIDs.mapNotNull { id -> allWalls.firstOrNull { it.id == id } }
        // Guests are grouped by wiring owner so that each owner's assignments are read and seated
        // once.
        for ((_, members) in guests.groupBy { wiringOwnerFor(it, allWalls).id }) {
            val owner = wiringOwnerFor(members.first(), allWalls)
            val wiring = owner.signalWiring ?: continue
            val memberIDs = members.map { it.id }.toSet()
            val mine = wiring.assignments.filter { a -> a.panelChain.any { it.wallID in memberIDs } }
            // Sizing from the owner's whole group.
            val homeBase = kotlin.math.max(1, WiringAutoRouter.baseProcessorCount(
                allWalls.filter { !it.isEmpty && !it.isProjector &&
                    processorGroupKey(it.subgroupID, it.processorGroupID, it.id) ==
                    processorGroupKey(owner.subgroupID, owner.processorGroupID, owner.id) }
                    .ifEmpty { listOf(owner) }
            ))
            val guestMirrored = xd && owner.signalRedundant
            // Indices below homeBase are the owner's primaries; cable mirrors among them are split
            // out and seated later through their primary.
            val primaries = mine.filter { a -> a.portID.processorIndex < homeBase &&
                !isCableMirror(guestMirrored, homeBase, a) }
            val mirrors = mine.filter { isCableMirror(guestMirrored, homeBase, it) }
            val backups = mine.filter { a -> a.portID.processorIndex >= homeBase }
            // A section pinned on the host config for any member is filled first.
            val pinned = members.firstNotNullOfOrNull { hostCfg?.sectionOf(it.id.toString()) }
            // The pinned section is tried first. The occupied set is shared across owners on this
            // unit, so later guests see earlier seatings.
            val slots = ArrayDeque(freeSlots(primarySections, portsPerSection, occupied, u, guestMirrored, pinned))
            val slotForPort = LinkedHashMap<XDPortID, XDPortID>()
            val slotForChain = LinkedHashMap<String, XDPortID>()
            // Primaries are seated in section order, then port number.
            val sorted = primaries.distinctBy { it.portID }.sortedWith(
                compareBy({ allSections.indexOf(it.portID.xdSection) }, { it.portID.portNumber }))
            for (a in sorted) {
                // When free slots run out, the remaining primaries get no label.
                while (slots.isNotEmpty() && !isFreeSlot(occupied, guestMirrored,
                        slots.first().xdSection, slots.first().portNumber)) slots.removeFirst()
                val slot = if (slots.isEmpty()) break else slots.removeFirst()
                occupied.add(slot.xdSection to slot.portNumber)
                // Reserving the mirror port keeps a later guest from taking the B/D partner of a
                // mirrored slot.
                if (guestMirrored) occupied.add(mirrorOf(slot.xdSection) to slot.portNumber)
                slotForPort[a.portID] = slot
                // The chain signature lets a mirror or backup find its primary's slot even when
                // its port is not the direct mirror.
                slotForChain[chainSignature(a.panelChain)] = slot
            }
            // Labels keyed by physical port. Mirrors and backups resolve onto
            // the slot of their matching primary.
            val labels = LinkedHashMap<XDPortID, ProcPortLabel>()
            for ((port, slot) in slotForPort) labels[port] = ProcPortLabel(u.number, slot)
            for (a in mirrors) {
                val id = hostSlotFor(slotForPort, slotForChain, a) ?: continue
                labels[a.portID] = ProcPortLabel(u.number, XDPortID(a.portID.processorIndex,
                    mirrorOf(id.xdSection), id.portNumber))
            }
            for (a in backups) {
                val slot = hostSlotFor(slotForPort, slotForChain, a)
                val id = if (slot != null) {
                    XDPortID(a.portID.processorIndex,
                    if (xd) mirrorOf(slot.xdSection) else slot.xdSection, slot.portNumber)
                } else a.portID
                // The backup label reuses the primary's slot (its mirror section on XD) but
                // carries the backup unit's number; with no matching slot, the port keeps its own
                // id.
                labels[a.portID] = ProcPortLabel(backupNumber ?: u.number, id)
            }
            for (m in members) {
                val hers = mine.filter { a -> a.panelChain.any { it.wallID == m.id } }
                    .map { it.portID }.toSet()
                for (port in hers) {
                    // Labels are keyed per member wall, so a port shared by several members is
                    // written once for each of them.
                    labels[port]?.let { out[portLabelKey(m.id, port)] = it }
                }
            }
        }
    }
    return out
}

/** Distribution boxes a derived unit needs. Screens of a single-raster group
 *  pool their ports under the group key; other screens count per wall. */
private fun boxesForUnit(u: ProcessorUnit, allWalls: List<ScreenWall>): Int {
    if (!u.processorType.usesDistributionBoxes) return 0
    val per = u.processorType.portsPerDistributionBox ?: return 0
    if (per <= 0) return 0
    val byWallID = allWalls.associateBy { it.id }
    return u.screens.filter { !it.isGhost }.groupBy { s ->
        if (byWallID[s.wallID]?.isSingleRasterGroup == true) {
            // The `!!` cannot fail here, because the line above found this wall.
            val w = byWallID[s.wallID]!!
            processorGroupKey(w.subgroupID, w.processorGroupID, w.id)
        } else s.wallID.toString()
    }.values.sumOf { members ->
        val ports = members.sumOf { it.portsOnUnit }
        // Box count rounds up per pool. Example: 9 ports with 4 per box gives 3 boxes.
        if (ports <= 0) 0 else ceil(ports.toDouble() / per).toInt()
    }
}

/** Extra hardware the engineer's hand-assignment asks for, per processor
 *  group: the difference in processors and distribution boxes between the
 *  allocation without and with the hand-placed screens. */
fun handAssignmentDeltas(
    allWalls: List<ScreenWall>,
    configs: List<ProcessorConfig>
): Map<String, HandAssignmentDelta> {
    // No hand-placed windows → no delta.
    if (configs.all { it.includedScreens.isEmpty() }) return emptyMap()
    // The baseline is the same allocation with every hand-placed window removed, so the difference
    // isolates the hand assignment.
    val before = deriveProcessorUnits(allWalls, configs.map { it.copy(includedScreens = emptyList()) })
    val after = deriveProcessorUnits(allWalls, configs)
    // Compare units per processor group key, not per wall.
    val out = mutableMapOf<String, HandAssignmentDelta>()
    // The union of keys catches groups that appear only before or only after.
    for (key in (before.map { it.groupKey } + after.map { it.groupKey }).toSet()) {
        val b = before.filter { it.groupKey == key }
        val a = after.filter { it.groupKey == key }
        val d = HandAssignmentDelta(
            processors = a.size - b.size,
            distributionBoxes = a.sumOf { boxesForUnit(it, allWalls) } -
                b.sumOf { boxesForUnit(it, allWalls) },
        )
        // Groups with no change are left out of the result.
        if (d.processors != 0 || d.distributionBoxes != 0) out[key] = d
    }
    return out
}

/** The processor group key of the first non-empty, non-projector wall —
 *  lets callers read one group's delta out of [handAssignmentDeltas]. */
fun processorGroupKeyOf(walls: List<ScreenWall>): String? {
    val w = walls.firstOrNull { !it.isEmpty && !it.isProjector } ?: return null
    return processorGroupKey(w.subgroupID, w.processorGroupID, w.id)
}

/** Hardware the MANUAL processors add: one processor each plus the boxes of
 *  its non-backup unit; zero when there are no manual processors. */
fun manualProcessorGearDelta(allWalls: List<ScreenWall>, configs: List<ProcessorConfig>): HandAssignmentDelta {
    val manualConfigs = configs.filter { it.isManual }
    // With no manual configs, the delta is an all-zero HandAssignmentDelta.
    if (manualConfigs.isEmpty()) return HandAssignmentDelta()
    val units = deriveProcessorUnits(allWalls, configs)
    val boxes = manualConfigs.sumOf { cfg ->
        units.firstOrNull { it.groupKey == cfg.groupKey && it.localIndex == cfg.localIndex && !it.isBackup }
            ?.let { boxesForUnit(it, allWalls) } ?: 0
    }
    return HandAssignmentDelta(processors = manualConfigs.size, distributionBoxes = boxes)
}

/** Stable identity of a panel chain (order-insensitive). */
private fun chainSignature(chain: List<PanelCoord>) =
    chain.map { "${it.wallID}:${it.col},${it.row}" }.sorted().joinToString("|")

/**
 * A processor card's effective screens = its derived automatic screens (minus
 * those the engineer moved elsewhere) PLUS the windows placed here by hand.
 * Positions use the config's saved placement, else pack after the kept
 * content. Backup units read their primary's config. Windows already assigned
 * elsewhere move.
 */
private fun applyHandAssignment(
    units: List<ProcessorUnit>,
    configs: List<ProcessorConfig>,
    allWalls: List<ScreenWall> = emptyList(),
): List<ProcessorUnit> {
    if (configs.all { it.includedScreens.isEmpty() }) return units
    val allocated = units
    // Who hosts each window (first included on a live unit wins).
    val liveUnits = allocated.map { unitKey(it) }.toSet()
    val hostOf = LinkedHashMap<String, String>()
    for (c in configs) for (w in c.includedScreens)
        // putIfAbsent means the first config in list order that lists a window and names a live
        // unit becomes its host; later claims are ignored.
        if (processorUnitKey(c.groupKey, c.localIndex) in liveUnits) hostOf.putIfAbsent(w, processorUnitKey(c.groupKey, c.localIndex))

    // Primary unit key → key of the backup unit mirroring it.
    val backupOfPrimary = allocated.filter { it.isBackup }.mapNotNull { b ->
        allocated.firstOrNull { !it.isBackup && it.number == b.mirrorsNumber }
            ?.let { unitKey(it) to unitKey(b) }
    }.toMap()
    // This is the inverse map, letting a backup unit read its primary's config.
    val primaryOfBackup = backupOfPrimary.entries.associate { (p, b) -> b to p }

    // Split each unit's own screens into kept and re-homed ones.
    val keptByKey = LinkedHashMap<String, List<ProcUnitScreen>>()
    val lostByKey = LinkedHashMap<String, List<ProcUnitScreen>>()
    // Re-homed slices per side, keyed by wall id.
    val freePrimary = LinkedHashMap<String, MutableList<ProcUnitScreen>>()
    val freeBackup = LinkedHashMap<String, MutableList<ProcUnitScreen>>()
    for (u in allocated) {
        val own = u.screens.filter { !it.isGhost }
        val keep = own.filter { applyTargetFor(hostOf, backupOfPrimary, u, it) == unitKey(u) }
        // Removing the kept set leaves exactly the screens whose target is another unit.
        val lost = own - keep.toSet()
        keptByKey[unitKey(u)] = keep
        lostByKey[unitKey(u)] = lost
        // Lost slices go to the primary or backup pool according to the side they left, so backups
        // receive backup slices.
        for (s in lost) (if (u.isBackup) freeBackup else freePrimary)
            .getOrPut(s.wallID.toString()) { mutableListOf() }.add(s)
    }

    // Hand-placed windows that no unit currently shows get a whole-wall slice
    // in both pools.
    val onSomeUnit = allocated.flatMap { u -> u.screens.filter { !it.isGhost }.map { it.wallID.toString() } }.toSet()
    // These are hand-placed windows that no unit shows, for example a wall with no live routing.
    val orphans = hostOf.keys.filterNot { it in onSomeUnit }
    for (wid in orphans) {
        val sw = allWalls.firstOrNull { it.id.toString() == wid } ?: continue
        if (sw.isEmpty || sw.isProjector) continue
        // The port count prefers the wall's distinct wired ports, else portsNeeded rounded up,
        // else 0.
        val ownPorts = sw.signalWiring?.assignments?.map { it.portID }?.toSet()?.size ?: 0
        val ghost = ProcUnitScreen(
            wallID = sw.id, displayName = screenDisplayName(sw, allWalls),
            colorIndex = sw.colorIndex, pixelWidth = sw.pixelWidth,
            pixelHeight = sw.pixelHeight, pixelsWide = sw.pixelsWide,
            pixelsTall = sw.pixelsTall,
            firstRowPx = if (sw.hasFirstHalfRow) sw.pixelsTall / 2 else 0,
            srcXpx = 0, srcYpx = 0, rasterX = 0, rasterY = 0,
            portsOnUnit = if (ownPorts > 0) ownPorts else ceil(sw.portsNeeded ?: 0.0).toInt(),
            isGhost = false,
        )
        // The same slice object goes into both pools, so both the primary and the backup host can
        // place it.
        freePrimary.getOrPut(wid) { mutableListOf() }.add(ghost)
        freeBackup.getOrPut(wid) { mutableListOf() }.add(ghost)
    }

    // Build each unit with the incoming windows appended after its kept
    // content; windows without a saved position pack left to right.
    val rebuilt = allocated.map { u ->
        val k = unitKey(u)
        val keep = keptByKey[k] ?: emptyList()
        val lost = lostByKey[k] ?: emptyList()
        // A backup uses its primary's config, so it receives the same wanted windows and saved
        // positions.
        val cfgKey = if (u.isBackup) primaryOfBackup[k] ?: k else k
        val cfg = configs.find { processorUnitKey(it.groupKey, it.localIndex) == cfgKey }
        val pool = if (u.isBackup) freeBackup else freePrimary
        // Only the window's host appends it, and windows this unit already keeps are not appended a second time.
        val wanted = (cfg?.includedScreens ?: emptyList()).filter { wid -> hostOf[wid] == cfgKey && keep.none { it.wallID.toString() == wid } }
        // Packing starts at the right edge of the kept content, or at 0 when nothing is kept.
        var cursorX = keep.maxOfOrNull { it.rasterX + it.pixelWidth } ?: 0
        val incoming = mutableListOf<ProcUnitScreen>()
        for (wid in wanted) {
            val slices = pool[wid] ?: continue
            if (slices.isEmpty()) continue
            val minX = slices.minOf { it.rasterX }
            val minY = slices.minOf { it.rasterY }
            val saved = cfg?.positionOf(wid)
            val baseX = saved?.x ?: cursorX
            val baseY = saved?.y ?: 0
            // Slices of one window keep their relative layout; only the group is moved to the base
            // position.
            for (s in slices) incoming.add(s.copy(rasterX = baseX + (s.rasterX - minX),
                rasterY = baseY + (s.rasterY - minY)))
            // Only unsaved windows advance the cursor; saved ones sit at their own position.
            if (saved == null) cursorX = baseX + (slices.maxOf { it.rasterX + it.pixelWidth } - minX)
        }
        val ports = (u.portsUsed - lost.sumOf { it.portsOnUnit } +
            incoming.sumOf { it.portsOnUnit }).coerceAtLeast(0)
        u.copy(screens = keep + incoming, portsUsed = ports,
            assignedScreenIDs = incoming.map { it.wallID }.toSet(),
            handAssigned = incoming.isNotEmpty() || lost.isNotEmpty())
    }
    // Fully-emptied source units are dropped (their backup half with them).
    val emptied = rebuilt.filter { it.screens.isEmpty() && (lostByKey[unitKey(it)]?.isNotEmpty() == true) }
        .map { unitKey(it) }.toSet()
    // The backup of an emptied primary is dropped with it. A unit that was already empty and lost
    // nothing stays.
    val orphanedBackups = backupOfPrimary.filterKeys { it in emptied }.values.toSet()
    return rebuilt.filter { unitKey(it) !in emptied && unitKey(it) !in orphanedBackups }
}

/** Total pixel span of rows [fromRow, toRow) on one tile — half-height rows
 *  count half of pixelsTall. */
fun ScreenWall.rowSpanPx(fromRow: Int, toRow: Int): Int =
    (fromRow until toRow.coerceAtMost(heightRows)).sumOf {
        if (isHalfHeightPanel(it, 0)) pixelsTall / 2 else pixelsTall
    }

private fun unitKey(u: ProcessorUnit) = processorUnitKey(u.groupKey, u.localIndex)

/** A card's window-clone parent unit key, from its ProcessorConfig; null when
 *  there is none. */
private fun deriveParentKeyOf(configs: List<ProcessorConfig>, u: ProcessorUnit): String? =
    configs.find { it.groupKey == u.groupKey && it.localIndex == u.localIndex }?.cloneParentKey

/**
 * With needsMirror, a slot is free only if its mirror-section port is free as well.
 */
private fun isFreeSlot(occupied: Set<Pair<XDSection, Int>>, needsMirror: Boolean, s: XDSection, p: Int) =
    (s to p) !in occupied && (!needsMirror || (mirrorOf(s) to p) !in occupied)

/** XD mirror pairs: A↔B, C↔D; other sections mirror onto themselves. */
private fun mirrorOf(s: XDSection) = when (s) {
    XDSection.A -> XDSection.B; XDSection.B -> XDSection.A
    XDSection.C -> XDSection.D; XDSection.D -> XDSection.C
    else -> s
}

/** Free ports on [u], section by section ([prefer] first, then
 *  [primarySections] in order), ports ascending; with [needsMirror] the
 *  mirror section's port must be free too. */
private fun freeSlots(
    primarySections: List<XDSection>,
    portsPerSection: Int,
    occupied: Set<Pair<XDSection, Int>>,
    u: ProcessorUnit,
    needsMirror: Boolean,
    prefer: XDSection? = null,
): List<XDPortID> =
    (if (prefer == null) primarySections
        else listOf(prefer) + primarySections.filterNot { it == prefer })
        .flatMap { s -> (1..portsPerSection)
            .filter { p -> isFreeSlot(occupied, needsMirror, s, p) }
            .map { p -> XDPortID(u.localIndex, s, p) } }

/** A cable mirror: a B/D port below [homeBase] on a mirrored guest. */
private fun isCableMirror(guestMirrored: Boolean, homeBase: Int, a: SignalPortAssignment) =
    guestMirrored && a.portID.processorIndex < homeBase &&
        (a.portID.xdSection == XDSection.B || a.portID.xdSection == XDSection.D)

/** The slot of [a]'s matching primary: by the mirrored port, else by panel chain. */
private fun hostSlotFor(
    slotForPort: Map<XDPortID, XDPortID>,
    slotForChain: Map<String, XDPortID>,
    a: SignalPortAssignment,
): XDPortID? =
    slotForPort[XDPortID(a.portID.processorIndex, mirrorOf(a.portID.xdSection), a.portID.portNumber)]
        ?: slotForChain[chainSignature(a.panelChain)]

/** The unit key that should show [s]: its hand-assigned host (the host's
 *  backup for a backup unit), else [u] itself. */
private fun applyTargetFor(
    hostOf: Map<String, String>,
    backupOfPrimary: Map<String, String>,
    u: ProcessorUnit,
    s: ProcUnitScreen,
): String? {
    // A window with no hand-assigned host stays on its current unit.
    val host = hostOf[s.wallID.toString()] ?: return unitKey(u)
    // A backup unit follows its host's backup; when the host has no backup the result is null, and
    // the screen is then treated as lost.
    return if (u.isBackup) backupOfPrimary[host] else host
}
