package com.lorlanix.gear

import androidx.compose.runtime.internal.StabilityInferred
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.DisplayType
import com.lorlanix.models.FixtureKind
import com.lorlanix.models.GearItem
import com.lorlanix.models.HandAssignmentDelta
import com.lorlanix.models.MXPortMode
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductType
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.activeFixtures
import com.lorlanix.models.graphiteTileBreakdown
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil

@StabilityInferred(parameters = 0)
class GearCalculator(
    val walls: List<ScreenWall>,
    private val manualProcessorGear: HandAssignmentDelta,
) {

    /**
     * Set at the start of each calculate() call. It holds the last lookup passed in, or null when
     * calculate() is called without one.
     */
    private var stockResolver: ((String) -> Int?)? = null

    // ── Main calculate() ───────────────────────────────────────────────────────
    fun calculate(stockLookup: ((String) -> Int?)? = null): List<GearItem> {
        // Stored before any counting, so later steps in the same call see this call's lookup.
        this.stockResolver = stockLookup
        val items = mutableListOf<GearItem>()
        // ETS mode: the stock lookup knows the 33' Ethercon cable
        val isEtsMode = stockLookup?.invoke("33' Ethercon Cable (UNSHIELDED)") != null

        // ── GP tile quantities ─────────────────────────────────────────────────
        // Half tiles: breakdown halves plus H panels, less one per active fixture on an H panel.
        val gpHProd = gpH.sumOf { it.totalPanelCount }
        // Each GP wall is split into full and half tiles, so a wall can add to both the FULL and
        // the HALF line.
        val gpBreakdown = gp.map { graphiteTileBreakdown(it) }
        val gpFullNet = gpBreakdown.sumOf { it.full }
        // This is negative. Each active fixture on an H wall takes the place of one half tile, so
        // those halves are taken off the half count.
        val gpFixtureHalfDelta = -gpH.sumOf { it.activeFixtures.size }
        // Example: breakdown halves 6, H panels 10 and 3 fixtures on H walls give 6 + 10 − 3 = 13
        // half tiles.
        val gpHalfNet = gpBreakdown.sumOf { it.half } + gpHProd + gpFixtureHalfDelta

        // Number of active fixtures of one kind at one corner position across all walls.
        fun fixtureCount(kind: FixtureKind, corner: CornerPosition): Int =
            walls.sumOf { w -> w.activeFixtures.count { it.kind == kind && it.corner == corner } }

        // ── Round-corner / triangle fixture counts per corner position ─────────
        val rcTL = fixtureCount(FixtureKind.ROUND_CORNER, CornerPosition.TL)
        val rcTR = fixtureCount(FixtureKind.ROUND_CORNER, CornerPosition.TR)
        val rcBL = fixtureCount(FixtureKind.ROUND_CORNER, CornerPosition.BL)
        val rcBR = fixtureCount(FixtureKind.ROUND_CORNER, CornerPosition.BR)
        // Triangle fixtures are left out of this total, so they add no replacement modules below.
        val rcTotal = rcTL + rcTR + rcBL + rcBR
        val triTL = fixtureCount(FixtureKind.TRIANGLE, CornerPosition.TL)
        val triTR = fixtureCount(FixtureKind.TRIANGLE, CornerPosition.TR)
        val triBL = fixtureCount(FixtureKind.TRIANGLE, CornerPosition.BL)
        val triBR = fixtureCount(FixtureKind.TRIANGLE, CornerPosition.BR)
        val bigTriTL = fixtureCount(FixtureKind.BIG_TRIANGLE, CornerPosition.TL)
        val bigTriTR = fixtureCount(FixtureKind.BIG_TRIANGLE, CornerPosition.TR)
        val bigTriBL = fixtureCount(FixtureKind.BIG_TRIANGLE, CornerPosition.BL)
        val bigTriBR = fixtureCount(FixtureKind.BIG_TRIANGLE, CornerPosition.BR)
        // Not used in the module count or the brackets below. Big triangles only get their own
        // tile lines.
        val bigTriTotal = bigTriTL + bigTriTR + bigTriBL + bigTriBR

        // ── Tile counts ────────────────────────────────────────────────────────
        val gpCTotal = gpC.sumOf { it.totalPanelCount }
        val cbTotal  = cb.sumOf { it.totalPanelCount }
        val boTotal  = bo.sumOf { it.totalPanelCount }
        val bo2Total = bo2.sumOf { it.totalPanelCount }
        val abTotal  = ab.sumOf { it.totalPanelCount }
        val dm39Total = dm39.sumOf { it.totalPanelCount }
        val dm26Total = dm26.sumOf { it.totalPanelCount }
        val bp3Total = bp3.sumOf { it.totalPanelCount }
        val bp2Total = bp2.sumOf { it.totalPanelCount }
        val cb5Total = cb5.sumOf { it.totalPanelCount }
        val cb8Total = cb8.sumOf { it.totalPanelCount }

        // ── Main arrays ───────────────────────────────────────────────────────
        
        // ROE GP Tiles
        if (gpFullNet > 0) {
            // The case count is taken on quantity plus 8 spares, so the spares get case room too.
            items.add(item("ROE GP 2.6mm LED Tile (FULL)", GearItem.GearCategory.FIXTURES,
                gpFullNet, 8, cs(gpFullNet + 8, 8),
                "500mm×1000mm · 8/case · 192×384px · 320W · 1500 nits"))
        }
        if (gpHalfNet > 0) {
            items.add(item("ROE GP 2.6mm LED Tile (HALF)", GearItem.GearCategory.FIXTURES,
                gpHalfNet, 8, cs(gpHalfNet + 8, 16),
                "500mm×500mm · 16/case · 192×192px · 160W · 1500 nits"))
        }
        if (gpCTotal > 0) {
            items.add(item("ROE GP 2.6mm LED Corner Tile", GearItem.GearCategory.FIXTURES,
                gpCTotal, 8, cs(gpCTotal + 8, 6),
                "500mm×500mm · 6/case · 192×192px · 160W · 7kg · 1500 nits"))
        }
        // Each corner position gets its own line with 2 spares, packed five per case.
        if (rcTL > 0) item("ROE GP 2.6mm LED Round Corner Tile (TL)", GearItem.GearCategory.FIXTURES, rcTL, 2, cs(rcTL + 2, 5), "500mm×500mm · 5/case · 100W · 7.2kg").also(items::add)
        if (rcTR > 0) item("ROE GP 2.6mm LED Round Corner Tile (TR)", GearItem.GearCategory.FIXTURES, rcTR, 2, cs(rcTR + 2, 5), "500mm×500mm · 5/case · 100W · 7.2kg").also(items::add)
        if (rcBL > 0) item("ROE GP 2.6mm LED Round Corner Tile (BL)", GearItem.GearCategory.FIXTURES, rcBL, 2, cs(rcBL + 2, 5), "500mm×500mm · 5/case · 100W · 7.2kg").also(items::add)
        if (rcBR > 0) item("ROE GP 2.6mm LED Round Corner Tile (BR)", GearItem.GearCategory.FIXTURES, rcBR, 2, cs(rcBR + 2, 5), "500mm×500mm · 5/case · 100W · 7.2kg").also(items::add)
        if (triTL > 0) item("ROE GP 2.6mm LED Triangle Tile (TL)", GearItem.GearCategory.FIXTURES, triTL, 2, cs(triTL + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (triTR > 0) item("ROE GP 2.6mm LED Triangle Tile (TR)", GearItem.GearCategory.FIXTURES, triTR, 2, cs(triTR + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (triBL > 0) item("ROE GP 2.6mm LED Triangle Tile (BL)", GearItem.GearCategory.FIXTURES, triBL, 2, cs(triBL + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (triBR > 0) item("ROE GP 2.6mm LED Triangle Tile (BR)", GearItem.GearCategory.FIXTURES, triBR, 2, cs(triBR + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (bigTriTL > 0) item("ROE GP 2.6mm LED BIG Triangle Tile (TL)", GearItem.GearCategory.FIXTURES, bigTriTL, 2, cs(bigTriTL + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (bigTriTR > 0) item("ROE GP 2.6mm LED BIG Triangle Tile (TR)", GearItem.GearCategory.FIXTURES, bigTriTR, 2, cs(bigTriTR + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (bigTriBL > 0) item("ROE GP 2.6mm LED BIG Triangle Tile (BL)", GearItem.GearCategory.FIXTURES, bigTriBL, 2, cs(bigTriBL + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (bigTriBR > 0) item("ROE GP 2.6mm LED BIG Triangle Tile (BR)", GearItem.GearCategory.FIXTURES, bigTriBR, 2, cs(bigTriBR + 2, 5), "500mm×500mm · 5/case").also(items::add)

        // ROE GP2 Triangle/Round Corner Brackets
        val cbracket123 = rcTR + rcBL + triTR + triBL
        val cbracket456 = rcTL + rcBR + triTL + triBR
        if (cbracket123 > 0) {
            // Each fixture needs one of each of the three brackets in its set, so all three lines
            // take the same quantity.
            item("ROE GP2 Triangle/Round (1) Corner Bracket", GearItem.GearCategory.RIGGING_HARDWARE, cbracket123).also(items::add)
            item("ROE GP2 Triangle/Round (2) Corner Bracket", GearItem.GearCategory.RIGGING_HARDWARE, cbracket123).also(items::add)
            item("ROE GP2 Triangle/Round (3) Corner Bracket", GearItem.GearCategory.RIGGING_HARDWARE, cbracket123).also(items::add)
        }
        if (cbracket456 > 0) {
            item("ROE GP2 Triangle/Round (4) Corner Bracket", GearItem.GearCategory.RIGGING_HARDWARE, cbracket456).also(items::add)
            item("ROE GP2 Triangle/Round (5) Corner Bracket", GearItem.GearCategory.RIGGING_HARDWARE, cbracket456).also(items::add)
            item("ROE GP2 Triangle/Round (6) Corner Bracket", GearItem.GearCategory.RIGGING_HARDWARE, cbracket456).also(items::add)
        }

        // GP2.6 Replacement Modules
        val gpMods = ((gpFullNet + gpHalfNet) * 4) + (gpCTotal * 2) + (rcTotal * 2)
        if (gpMods > 0) {
            // Only the spare modules are listed, rounded up. 62 modules give ceil(6.2) = 7. The
            // quantity is the spare count, and the spare field is 0.
            val spare = ceil(gpMods * 0.1).toInt()
            item("GP2.6 Replacement Modules", GearItem.GearCategory.FIXTURES, spare, 0,
                cs(spare, 21), "10% spare · 4 mods/full tile").also(items::add)
        }

        // ROE CB Tiles
        if (cbTotal > 0) {
            // 5% spare, rounded up, and never fewer than 4. With 100 tiles that is 5, and with 20
            // tiles it is 4.
            val spare = maxOf(4, ceil(cbTotal * 0.05).toInt())
            item("ROE CB3 3.75mm LED Tile", GearItem.GearCategory.FIXTURES, cbTotal, spare,
                cs(cbTotal + spare, 7), "600mm×1200mm · 7/case · 540W").also(items::add)
        }

        // Other Tiles
        if (boTotal > 0) { item("ROE BO3 3.47mm LED Tile", GearItem.GearCategory.FIXTURES, boTotal, maxOf(4, ceil(boTotal * 0.05).toInt()), cs(boTotal + maxOf(4, (ceil(boTotal * 0.05).toInt())), 8), "500mm×500mm · 8/case · 170W").also(items::add) }
        if (bo2Total > 0) { item("ROE BO2 2.84mm LED Tile", GearItem.GearCategory.FIXTURES, bo2Total, maxOf(4, ceil(bo2Total * 0.05).toInt()), cs(bo2Total + maxOf(4, (ceil(bo2Total * 0.05).toInt())), 8), "500mm×500mm · 8/case · 160W").also(items::add) }
        // Absen tiles get no spare, so the cases are sized on the bare count.
        if (abTotal > 0) { item("Absen PL 2.5 Tiles", GearItem.GearCategory.FIXTURES, abTotal, 0, cs(abTotal, 8), "1500 nits").also(items::add) }

        // ROE Diamond / Black Pearl tiles
        if (dm39Total > 0) { item("ROE Diamond 3.9mm LED Tile", GearItem.GearCategory.FIXTURES, dm39Total, maxOf(4, ceil(dm39Total * 0.05).toInt()), cs(dm39Total + maxOf(4, ceil(dm39Total * 0.05).toInt()), 8), "500mm×500mm · 8/case · 150W").also(items::add) }
        if (dm26Total > 0) { item("ROE Diamond 2.6mm LED Tile", GearItem.GearCategory.FIXTURES, dm26Total, maxOf(4, ceil(dm26Total * 0.05).toInt()), cs(dm26Total + maxOf(4, ceil(dm26Total * 0.05).toInt()), 8), "500mm×500mm · 8/case · 180W").also(items::add) }
        if (bp3Total > 0) { item("ROE Black Pearl 3mm LED Tile", GearItem.GearCategory.FIXTURES, bp3Total, maxOf(4, ceil(bp3Total * 0.05).toInt()), cs(bp3Total + maxOf(4, ceil(bp3Total * 0.05).toInt()), 8), "500mm×500mm · 8/case · 170W").also(items::add) }
        if (bp2Total > 0) { item("ROE Black Pearl 2 V2 LED Tile", GearItem.GearCategory.FIXTURES, bp2Total, maxOf(4, ceil(bp2Total * 0.05).toInt()), cs(bp2Total + maxOf(4, ceil(bp2Total * 0.05).toInt()), 8), "500mm×500mm · 8/case · 190W").also(items::add) }

        // Carbon 5mm / 8mm tiles
        if (cb5Total > 0) { item("ROE Carbon 5mm LED Tile", GearItem.GearCategory.FIXTURES, cb5Total, maxOf(4, ceil(cb5Total * 0.05).toInt()), cs(cb5Total + maxOf(4, ceil(cb5Total * 0.05).toInt()), 7), "600mm×1200mm · 7/case · 500W").also(items::add) }
        if (cb8Total > 0) { item("ROE Carbon 8mm LED Tile", GearItem.GearCategory.FIXTURES, cb8Total, maxOf(4, ceil(cb8Total * 0.05).toInt()), cs(cb8Total + maxOf(4, ceil(cb8Total * 0.05).toInt()), 7), "600mm×1200mm · 7/case · 430W").also(items::add) }

        // ── Custom tiles ───────────────────────────────────────────────────────
        // Grouped by catalog id (else the custom spec's id); each group yields
        // one line per fixture name from its spec, or a single generic tile line.
        val customWalls = walls.filter { it.product == ProductType.CUSTOM }
        // With neither a catalog id nor a spec id, the key is a fresh random UUID, so each such
        // wall becomes its own group.
        val customGroups = customWalls.groupBy { it.catalogProductId ?: it.customSpec?.id?.toString() ?: UUID.randomUUID().toString() }
        for (groupWalls in customGroups.values) {
            // Only the first wall's spec is read. Every other wall in the group is assumed to
            // share it.
            val spec = groupWalls.firstOrNull()?.customSpec
            // A blank or missing note falls back to "Custom product".
            val note = spec?.gearStatNote?.takeIf { !it.isNullOrBlank() } ?: "Custom product"
            val fixtureLines = spec?.fixtureCounts(groupWalls) { fixtureCountKey(it) }
                ?: listOf("Custom LED Tile" to groupWalls.sumOf { it.totalPanelCount })
            for ((productName, count) in fixtureLines) {
                if (count > 0) {
                    // Spare: 5%, at least 2 tiles
                    val spare = maxOf(2, ceil(count * 0.05).toInt())
                    // Custom lines carry spares but ask for 0 cases.
                    item(productName, GearItem.GearCategory.FIXTURES, count, spare, 0, note).also(items::add)
                }
            }
        }

        // ── Projector gear ─────────────────────────────────────────────────────
        // Real projectors and TV / flat-panel displays are counted separately,
        // each split into HD and 4K.
        fun hd(ws: List<ScreenWall>): Int = ws.count { it.projectorSpec?.isFourK != true }
        fun fourK(ws: List<ScreenWall>): Int = ws.count { it.projectorSpec?.isFourK == true }

        val projWalls = walls.filter { it.product == ProductType.PROJECTOR }
        // A null spec is not TV_MONITOR, so a projector wall without a spec counts as a real
        // projector.
        val realProj = projWalls.filter { it.projectorSpec?.displayType != DisplayType.TV_MONITOR }
        val tvWalls = projWalls.filter { it.projectorSpec?.displayType == DisplayType.TV_MONITOR }
        val hdCount = hd(realProj); val fkCount = fourK(realProj)
        if (hdCount > 0) item("HD Projector", GearItem.GearCategory.FIXTURES, hdCount, notes = "720p / 1080p / WXGA / WUXGA / WQHD").also(items::add)
        if (fkCount > 0) item("4K Projector", GearItem.GearCategory.FIXTURES, fkCount, notes = "3840×2160 or DCI 4K").also(items::add)
        val tvHdCount = hd(tvWalls); val tvFkCount = fourK(tvWalls)
        if (tvHdCount > 0) item("HD TV / Monitor", GearItem.GearCategory.FIXTURES, tvHdCount, notes = "720p / 1080p / WXGA / WUXGA / WQHD · flat panel").also(items::add)
        if (tvFkCount > 0) item("4K TV / Monitor", GearItem.GearCategory.FIXTURES, tvFkCount, notes = "3840×2160 or DCI 4K · flat panel").also(items::add)

        // ── RIGGING_HANGING ────────────────────────────────────────────────────
        // ROE GP
        val gp2xH = twoWideBars(gpHanging + gpHHanging)
        val gp1xH = oneWideBars(gpHanging + gpHHanging)
        if (gp2xH > 0) item("ROE GP Hanging Bar (2W)", GearItem.GearCategory.RIGGING_HANGING, gp2xH, 2, cs(gp2xH, 12), "1m · 8.4 kg").also(items::add)
        if (gp1xH > 0) item("ROE GP Hanging Bar (1W)", GearItem.GearCategory.RIGGING_HANGING, gp1xH, 0, cs(gp1xH, 24), "0.5m · 5 kg").also(items::add)
        // Corner GP panels: one hanging bar / foot per column.
        val gpCHangingCols = gpCHanging.sumOf { topRiggedColumns(it) }
        if (gpCHangingCols > 0) item("ROE GP Hanging Bar / Foot (Corner)", GearItem.GearCategory.RIGGING_HANGING, gpCHangingCols, notes = "1 per column").also(items::add)
        // ROE CB
        val cb2xH = twoWideBars(cbHanging)
        val cb1xH = oneWideBars(cbHanging)
        if (cb2xH > 0) item("ROE CB 1.2m Hanger", GearItem.GearCategory.RIGGING_HANGING, cb2xH, 2, cs(cb2xH, 12), "1.2m · 9 kg").also(items::add)
        // The CB 0.6 m hanger keeps 1 spare, while the 1.2 m hanger keeps 2.
        if (cb1xH > 0) item("ROE CB .6m Hanger", GearItem.GearCategory.RIGGING_HANGING, cb1xH, 1, cs(cb1xH, 24), "0.6m · 4.5 kg").also(items::add)
        // ROE BO
        val bo2xH = twoWideBars(boHanging)
        val bo1xH = oneWideBars(boHanging)
        if (bo2xH > 0) item("ROE BO Hanging Bar (2W)", GearItem.GearCategory.RIGGING_HANGING, bo2xH, 0, cs(bo2xH, 12), "1m · 7.7 kg").also(items::add)
        if (bo1xH > 0) item("ROE BO Hanging Bar (1W)", GearItem.GearCategory.RIGGING_HANGING, bo1xH, 0, cs(bo1xH, 24), "0.5m · 5 kg").also(items::add)

        // ── RIGGING_FLOOR ──────────────────────────────────────────────────────
        // Corner GP panels on the floor: one bar / foot per column.
        val gpCFloorCols = gpCFloor.sumOf { bottomRiggedColumns(it) }
        if (gpCFloorCols > 0) item("ROE GP Hanging Bar / Foot (Corner)", GearItem.GearCategory.RIGGING_FLOOR, gpCFloorCols, notes = "1 per column").also(items::add)
        // All base bars, truss, bridges, tubes and ballast are listed only when at least one
        // screen is floor-based.
        if (floorScreenCount > 0) {
            // ROE GP Floor Bars
            val gp2xF = (gpFloor + gpHFloor).sumOf { bottomRiggedColumns(it) / 2 }
            // Example: 7 columns give 3 bars of 2W (integer division) and one bar of 1W.
            val gp1xF = (gpFloor + gpHFloor).count { bottomRiggedColumns(it) % 2 != 0 }
            if (gp2xF > 0) item("ROE GP Base Bar (2W)", GearItem.GearCategory.RIGGING_FLOOR, gp2xF, notes = "1m · 8.7 kg").also(items::add)
            if (gp1xF > 0) item("ROE GP Base Bar (1W)", GearItem.GearCategory.RIGGING_FLOOR, gp1xF, notes = "0.5m · 5.4 kg").also(items::add)
            // ROE CB Floor Bars
            if (cbFloorBaseBars > 0) item("ROE CB Base Bar (1W)", GearItem.GearCategory.RIGGING_FLOOR, cbFloorBaseBars, notes = "0.6m · 4.8 kg").also(items::add)
            // ROE BO Floor Bars
            val bo2xF = boFloor.sumOf { bottomRiggedColumns(it) / 2 }
            val bo1xF = boFloor.count { bottomRiggedColumns(it) % 2 != 0 }
            if (bo2xF > 0) item("ROE BO Base Bar (2W)", GearItem.GearCategory.RIGGING_FLOOR, bo2xF, notes = "1m · 11.9 kg").also(items::add)
            if (bo1xF > 0) item("ROE BO Base Bar (1W)", GearItem.GearCategory.RIGGING_FLOOR, bo1xF, notes = "0.5m · 7.7 kg").also(items::add)
            // Base and rear truss
            if (backTrussUsed > 0)      item("ROE Back (GP/BO) Base Truss", GearItem.GearCategory.RIGGING_FLOOR, backTrussUsed, notes = "Standard · 6.2 kg").also(items::add)
            if (universalTrussUsed > 0) item("ROE Universal Base Truss", GearItem.GearCategory.RIGGING_FLOOR, universalTrussUsed, notes = "For CB/BO/GP · 6.2 kg").also(items::add)
            if (totalRearTruss1m > 0)   item("ROE 1M Rear Truss", GearItem.GearCategory.RIGGING_FLOOR, totalRearTruss1m, notes = "Standard · 4.6 kg").also(items::add)
            if (totalRearTrussHalf > 0) item("ROE 0.5M Rear Truss", GearItem.GearCategory.RIGGING_FLOOR, totalRearTrussHalf, notes = "Tops off a height that ends on a half metre · 3.0 kg").also(items::add)
            if (totalRearBridges > 0)   item("ROE Rear Bridge", GearItem.GearCategory.RIGGING_FLOOR, totalRearBridges, notes = "Every 1 m of panels (1.2 m CB), incl. the top · 1.0 kg").also(items::add)
            // CB panels need an adapter on the rear bridge.
            if (cbRearBridges > 0)      item("ROE Rear Bridge Adapter (CB)", GearItem.GearCategory.RIGGING_FLOOR, cbRearBridges, notes = "CB Only · 0.5 kg").also(items::add)
            // Lateral support tubes between neighbouring rear trusses, two swivel
            // couplers per tube.
            if (totalLateralTubes > 0) {
                item("Lateral Support Tube", GearItem.GearCategory.RIGGING_FLOOR, totalLateralTubes, notes = "Between neighbouring rear trusses, 4 m and taller (ROE) · ~truss spacing + 0.2 m").also(items::add)
                // Each lateral tube needs two couplers, so 5 tubes need 10 couplers.
                item("Swivel Coupler", GearItem.GearCategory.RIGGING_FLOOR, totalLateralTubes * 2, notes = "2 per lateral tube · 1.0 kg").also(items::add)
            }
            // 50lb Black LED Ballast Bags for floorBased screens
            val ballastWalls = (gpFloor + gpHFloor + cbFloor + boFloor)
            val loads = ballastWalls.map { wallLoads(it) }
            val totalBags = loads.sumOf { it.ballastBags }
            val ballastLbs = loads.sumOf { it.ballastLbs }
            if (totalBags > 0) item("50lb Black LED bag", GearItem.GearCategory.RIGGING_FLOOR,
                totalBags, notes = "22.7 kg · ${ballastLbs.roundToInt()} lb ballast (indoor tipping check, even per base truss)").copy(ballastLbs = ballastLbs).also(items::add)
        }

        // ── CARBON_CONNECTORS ──────────────────────────────────────────────────
        val allCarbonWalls = cb + cb5 + cb8
        if (allCarbonWalls.isNotEmpty()) {
            var flat4 = 0; var flat2 = 0; var curve4 = 0; var curve2 = 0
            for (wall in allCarbonWalls) {
                val c = carbonConnectorCounts(wall)
                // carbonConnectorCounts returns [flat4, flat2, curve4, curve2] in that order. The
                // indexes here depend on that order.
                flat4 += c[0]; flat2 += c[1]; curve4 += c[2]; curve2 += c[3]
            }
            fun conn(name: String, count: Int, notes: String) {
                // Connectors have no spares and no cases.
                if (count > 0) item(name, GearItem.GearCategory.CARBON_CONNECTORS, count, 0, 0, notes).also(items::add)
            }
            conn("ROE CB 4-way FLAT Connector", flat4, "Flat/interior · rigged end 4-way")
            conn("ROE CB 2-way FLAT Connector", flat2, "Flat seam free end + outer edges")
            conn("ROE CB 4-Way CURVE Connector", curve4, "Curved seam · interior + rigged end")
            conn("ROE CB 2-Way CURVE Connector", curve2, "Curved seam · free end")
        }

        // ── SIGNAL ─────────────────────────────────────────────────────────────
        

        // Generic LED processors
        val heliosGroups = groupsOf(ProcessorType.MEGAPIXEL_HELIOS)
        val totalHelios = heliosGroups.sumOf { getUnitsAfterAssignment(it) }
        // Manual processor hand-assignments add SX40 units on top of the grouped count, so manual
        // processors always count as SX40s.
        val totalSX40 = groupsOf(ProcessorType.BROMPTON_SX40).sumOf { getUnitsAfterAssignment(it) } + manualProcessorGear.processors
        val totalSQ200 = groupsOf(ProcessorType.BROMPTON_SQ200).sumOf { getUnitsAfterAssignment(it) }
        val totalM2B = groupsOf(ProcessorType.BROMPTON_M2B).sumOf { getUnitsAfterAssignment(it) }
        val totalS8 = groupsOf(ProcessorType.BROMPTON_S8).sumOf { getUnitsAfterAssignment(it) }
        val totalMCTRL4K = groupsOf(ProcessorType.NOVA_MCTRL4K).sumOf { getUnitsAfterAssignment(it) }
        val totalVX1000 = groupsOf(ProcessorType.NOVA_VX1000).sumOf { getUnitsAfterAssignment(it) }
        val totalVX4S = groupsOf(ProcessorType.NOVA_VX4S).sumOf { getUnitsAfterAssignment(it) }
        val totalMCTRL660 = groupsOf(ProcessorType.NOVA_MCTRL660_PRO).sumOf { getUnitsAfterAssignment(it) }
        val totalCLX4 = groupsOf(ProcessorType.COLORLIGHT_X4).sumOf { getUnitsAfterAssignment(it) }
        val totalCLX6 = groupsOf(ProcessorType.COLORLIGHT_X6).sumOf { getUnitsAfterAssignment(it) }
        val totalCLX16 = groupsOf(ProcessorType.COLORLIGHT_X16).sumOf { getUnitsAfterAssignment(it) }
        val totalCLX20 = groupsOf(ProcessorType.COLORLIGHT_X20).sumOf { getUnitsAfterAssignment(it) }
        val totalCLX26 = groupsOf(ProcessorType.COLORLIGHT_X26).sumOf { getUnitsAfterAssignment(it) }
        val totalCLX40 = groupsOf(ProcessorType.COLORLIGHT_X40).sumOf { getUnitsAfterAssignment(it) }

        // Distribution boxes
        val sq200Groups = groupsOf(ProcessorType.BROMPTON_SQ200)
        // Manual distribution boxes are added here, so they feed XD fiber demand below only
        // through totalXD, not through xdFiberNeeded.
        val totalXD = (groupsOf(ProcessorType.BROMPTON_SX40) + sq200Groups).sumOf { getBoxesAfterAssignment(it) } + manualProcessorGear.distributionBoxes
        // QD‑S boxes are a fixed number per SQ200 unit, not a number counted from the walls.
        val totalQDS = sq200Groups.sumOf { getUnitsAfterAssignment(it) * ProcessorType.BROMPTON_SQ200.qdsBoxesPerUnit }

        // Novastar MX processors
        val mx40Groups = groupsOf(ProcessorType.NOVA_MX40)
        val mx20Groups = groupsOf(ProcessorType.NOVA_MX20)
        val mx30Groups = groupsOf(ProcessorType.NOVA_MX30)
        val totalMX20 = mx20Groups.sumOf { getUnitsAfterAssignment(it) }
        val totalMX30 = mx30Groups.sumOf { getUnitsAfterAssignment(it) }
        val totalMX40 = mx40Groups.sumOf { getUnitsAfterAssignment(it) }
        val totalKC40 = groupsOf(ProcessorType.NOVA_KC40).sumOf { getUnitsAfterAssignment(it) }
        val totalKU20 = groupsOf(ProcessorType.NOVA_KU20).sumOf { getUnitsAfterAssignment(it) }
        val totalCX40 = groupsOf(ProcessorType.NOVA_CX40_PRO).sumOf { getUnitsAfterAssignment(it) }

        // MX Pro output cards per card type (only types in use)
        val mxProCards = ProcessorType.entries.filter { it.isMxProCard() }
            .associateWith { t -> groupsOf(t).sumOf { getUnitsAfterAssignment(it) } }
            .filterValues { it > 0 }
        // H-series cards, counted per chassis and per card type
        val hCardGroups = ProcessorType.entries.filter { it.isHSeriesCard() }.flatMap { groupsOf(it) }
        // The chassis is read from the group's first wall, so every wall in a group must share one
        // H chassis.
        val hCardsByChassis = hCardGroups
            .groupBy { it.walls.first().hChassis }
            .mapValues { (_, gs) -> gs.sumOf { getUnitsAfterAssignment(it) } }
            .filterValues { it > 0 }
        val hCardsByType = hCardGroups
            .groupBy { it.walls.first().processorType }
            .mapValues { (_, gs) -> gs.sumOf { getUnitsAfterAssignment(it) } }
            .filterValues { it > 0 }
        // Chassis per name = ceil(output cards / cards a chassis holds)
        val mxProChassisByName = mxProCards.entries
            .groupBy { it.key.chassisName!! }
            .mapValues { (_, es) ->
                val perChassis = es.first().key.cardsPerChassis!!
                // Cards of all types that share one chassis name are pooled before rounding up.
                // Example: 5 + 4 cards with 8 slots each give ceil(9/8) = 2 chassis.
                ceil(es.sumOf { it.value }.toDouble() / perChassis).toInt()
            }
        // Example: 13 cards in a chassis holding 6 output cards give ceil(13/6) = 3 chassis.
        val hChassisCount = hCardsByChassis.mapValues { ceil(it.value.toDouble() / it.key.outputCards).toInt() }

        // MX walls using CVT fiber boxes, grouped by box and fiber type
        val mxOpticalWalls = ledGroups
            .flatMap { it.walls }
            .filter { !it.isEmpty && it.mxUsesCvt }
        // Walls that share a box type and a fiber type give one pair of lines below.
        val cvtByKind = mxOpticalWalls.groupBy { Pair(it.cvtBox, it.mxFiber) }

        // Emit processor line items
        val totalProcessors = totalSX40 + totalSQ200 + totalM2B + totalS8 + totalMCTRL4K + totalVX1000 + totalVX4S + totalMCTRL660 + totalCLX4 + totalCLX6 + totalCLX16 + totalCLX20 + totalCLX26 + totalCLX40 + totalHelios + totalMX20 + totalMX30 + totalMX40 + totalKC40 + totalKU20 + totalCX40 + mxProChassisByName.values.sum() + hChassisCount.values.sum()
        // Only SX40 and SQ200 carry a spare and a case per unit.
        if (totalSX40 > 0) item("Brompton Tessera SX40 Processor", GearItem.GearCategory.SIGNAL, totalSX40, 1, totalSX40, "4×10GbE outputs → XD boxes").also(items::add)
        if (totalSQ200 > 0) item("Brompton Tessera SQ200 Processor", GearItem.GearCategory.SIGNAL, totalSQ200, 1, totalSQ200, "2×100G QSFP28 → 2 QD-S → XD boxes · 36M px").also(items::add)
        if (totalM2B > 0)  item("Brompton Tessera M2B Processor", GearItem.GearCategory.SIGNAL, totalM2B, 0, 0, "4×1GbE direct · 1080p · Legacy").also(items::add)
        if (totalS8 > 0)   item("Brompton Tessera S8 Processor", GearItem.GearCategory.SIGNAL, totalS8, 0, 0, "8×1GbE direct · 4K · 4.5M px").also(items::add)
        if (totalXD > 0)   item("Brompton Tessera XD Distribution Unit", GearItem.GearCategory.SIGNAL, totalXD, 2, cs(totalXD, 4), "10 ports/box · 1GbE RJ45").also(items::add)
        if (totalQDS > 0)  item("Brompton QD-S Distribution Unit", GearItem.GearCategory.SIGNAL, totalQDS, 2, cs(totalQDS, 4), "12×10G SFP+ · 2 per SQ200 · needs 1×100G QSFP28 run each").also(items::add)
        if (totalMCTRL4K > 0) item("Novastar MCTRL4K Processor", GearItem.GearCategory.SIGNAL, totalMCTRL4K, 0, 0, "16×1GbE · 8.8M px").also(items::add)
        if (totalVX1000 > 0)  item("Novastar VX1000 Video Controller", GearItem.GearCategory.SIGNAL, totalVX1000, 0, 0, "10×1GbE · 4.65M px").also(items::add)
        if (totalVX4S > 0)    item("Novastar VX4S Processor (Legacy)", GearItem.GearCategory.SIGNAL, totalVX4S, 0, 0, "4×1GbE · Legacy").also(items::add)
        if (totalMCTRL660 > 0) item("Novastar MCTRL660 Pro Processor", GearItem.GearCategory.SIGNAL, totalMCTRL660, 0, 0, "6×1GbE · 2.3M px").also(items::add)
        if (totalCLX4 > 0)  item("Colorlight X4 Processor", GearItem.GearCategory.SIGNAL, totalCLX4, 0, 0, "4×1GbE · 8-bit").also(items::add)
        if (totalCLX6 > 0)  item("Colorlight X6 Processor", GearItem.GearCategory.SIGNAL, totalCLX6, 0, 0, "6×1GbE · 8-bit · 3.9M px").also(items::add)
        if (totalCLX16 > 0) item("Colorlight X16 Processor", GearItem.GearCategory.SIGNAL, totalCLX16, 0, 0, "16×1GbE · 8-bit").also(items::add)
        if (totalCLX20 > 0) item("Colorlight X20 Processor", GearItem.GearCategory.SIGNAL, totalCLX20, 0, 0, "20×1GbE · 8-bit").also(items::add)
        if (totalCLX26 > 0) item("Colorlight X26 Processor", GearItem.GearCategory.SIGNAL, totalCLX26, 0, 0, "26×1GbE · 8-bit").also(items::add)
        if (totalCLX40 > 0) item("Colorlight X40 Processor", GearItem.GearCategory.SIGNAL, totalCLX40, 0, 0, "40×1GbE · 8-bit").also(items::add)
        if (totalMX20 > 0) item("Novastar MX20 Controller", GearItem.GearCategory.SIGNAL, totalMX20, 0, 0, "6×1GbE · 3.9M px").also(items::add)
        if (totalMX30 > 0) item("Novastar MX30 Controller", GearItem.GearCategory.SIGNAL, totalMX30, 0, 0, "10×1GbE · 6.5M px").also(items::add)
        if (totalMX40 > 0) {
            // The 20/40 note is shown if any MX40 group's first wall is in forty-port mode.
            val forty = mx40Groups.any { it.walls.firstOrNull()?.mxPortMode == MXPortMode.FORTY_PORT }
            item("Novastar MX40 Pro Controller", GearItem.GearCategory.SIGNAL, totalMX40, 0, 0, if (forty) "20/40×1GbE · 9M px" else "20×1GbE · 9M px").also(items::add)
        }
        if (totalKC40 > 0) item("Novastar KC40 Controller", GearItem.GearCategory.SIGNAL, totalKC40, 0, 0, "20×1GbE · 9M px").also(items::add)

        if (totalKU20 > 0) item("Novastar KU20 Controller", GearItem.GearCategory.SIGNAL, totalKU20, 0, 0, "6×1GbE · 3.9M px").also(items::add)

        if (totalCX40 > 0) item("Novastar CX40 Pro Controller", GearItem.GearCategory.SIGNAL, totalCX40, 0, 0, "6×5G · 9M px").also(items::add)

        

        // MX Pro chassis
        for ((chassisName, chassis) in mxProChassisByName) {
            // The slot count is taken from the first card type with this chassis name.
            val slots = mxProCards.keys.first { it.chassisName == chassisName }.cardsPerChassis
            item("Novastar $chassisName Controller", GearItem.GearCategory.SIGNAL, chassis, 0, 0, "$slots output card slots").also(items::add)
        }

        

        val mxCardGroups = mxProCards.entries.groupBy { it.key.outputCardName!! }
        for ((cardName, es) in mxCardGroups) {
            val five = es.first().key.isFiveGig
            item("Novastar $cardName", GearItem.GearCategory.SIGNAL, es.sumOf { it.value }, 0, 0,
                if (five) "1×40G OPT → CVT8-5G · 8×5G · 17.69M px"
                else "4×10G OPT → CVT10 · 40×1GbE · 17.69M px").also(items::add)
        }


        for ((chassis, count) in hChassisCount) {
            item("Novastar ${chassis.rawValue} Video Wall Splicer", GearItem.GearCategory.SIGNAL, count, 0, 0, "${chassis.outputCards} output cards · ${chassis.rackUnits}U").also(items::add)
        }
        for ((type, cards) in hCardsByType) {
            // Pixels are shown in millions to one decimal place. 17_690_000 gives 176 / 10.0 =
            // 17.6M.
            item("Novastar ${type.outputCardName}", GearItem.GearCategory.SIGNAL, cards, 0, 0, "${type.portsPerUnit} ports · ${type.maxTotalPixels / 100_000 / 10.0}M px").also(items::add)
        }

        // MX OPT → CVT fiber boxes and their fibers
        for ((kind, kindWalls) in cvtByKind) {
            val (box, fiber) = kind
            val boxes = kindWalls.sumOf { it.cvtBoxesNeeded }
            val fibers = kindWalls.sumOf { it.cvtFiberRunsNeeded }
            if (boxes > 0) item("Novastar ${box.displayName(fiber)} Fiber Box", GearItem.GearCategory.SIGNAL, boxes, 0, 0, "${box.watts.toInt()}W · ${box.usablePortsPerOpt}×${box.portSpeedLabel} per OPT · MX optical breakout").also(items::add)
            if (fibers > 0) item(box.fiberCableName(fiber), GearItem.GearCategory.SIGNAL, fibers, 1, notes = "MX OPT → ${box.rawValue} · 1 per optical feed").also(items::add)
        }

        if (totalHelios > 0) {
            val totalHeliosSwitches = heliosGroups.sumOf { getBoxesAfterAssignment(it) }
            var totalHeliosPorts = 0.0
            for (group in heliosGroups) {
                // Wired port counts come first, then needed ports. Each group is rounded to a
                // whole port before adding.
                totalHeliosPorts += (group.walls.firstOrNull()?.portsFromWiring ?: group.walls.firstOrNull()?.portsNeeded ?: 0.0).roundToInt().toDouble()
            }
            item("Megapixel VR Helios Processor", GearItem.GearCategory.SIGNAL, totalHelios, 0, 0, "${totalHeliosPorts.toInt()}×1GbE/2.5GbE → $totalHeliosSwitches network switch${if (totalHeliosSwitches == 1) "" else "es"} · 35M px").also(items::add)
            if (totalHeliosSwitches > 0) {
                item("Megapixel VR Helios Network Switch", GearItem.GearCategory.SIGNAL, totalHeliosSwitches, 0, 0, "${totalHeliosPorts.toInt()} ports across $totalHeliosSwitches switch${if (totalHeliosSwitches == 1) "" else "es"}").also(items::add)
            }
            // Helios → switch fiber: single-mode LC under ETS mode, generic LC otherwise
            val heliosFiberName = if (isEtsMode) {
                "10GbE LC Single Mode Fiber Cable (Helios to Switch)"
            } else {
                "LC Fiber Cable"
            }
            // The fiber line is added even when there are 0 switches. It then carries only 2
            // spares, and the final filter keeps it if its total is above 0.
            item(heliosFiberName, GearItem.GearCategory.SIGNAL, totalHeliosSwitches, 2, notes = "Helios → switch · 1 per switch").also(items::add)
        }
        // The spare equals the quantity, which gives 2 cables per processor.
        if (totalProcessors > 0) item("6' HDMI Cable", GearItem.GearCategory.SIGNAL, totalProcessors, totalProcessors, notes = "Source → Processor input · 2 per unit").also(items::add)

        // ── ETHERCON_CABLES ────────────────────────────────────────────────────
        val gpEthercon = (gp + gpH).sumOf { panelJumpers(it) }

        // Column-major power routing follows the Ethercon jumper count;
        // otherwise two jumpers per horizontal seam in every row.
        val gpTrue1Jumpers = (gp + gpH).sumOf { wall ->
            if (wall.powerWiringRoutingMode.isColumnMajor()) panelJumpers(wall)
            else 2 * (wall.widthPanels - 1) * wall.heightRows
        }
        val boAllTotal = boTotal + bo2Total

        // Carbon (CB) Ethercon barrels + jumpers. Column-major walls: a join
        // between neighbouring columns on the top row is a barrel, on lower rows
        // a jumper, plus a barrel where a chain starts on the top row. Row-major
        // walls alternate barrels and jumpers along each chain, with one more
        // barrel when the wall is redundant and the panel count is odd.
        val carbonById = allCarbonWalls.associateBy { it.id.toString() }
        // Joins are kept in sets keyed by (wall, leftmost column, row), so two chains that cover
        // the same seam count it once.
        val cbBarrelJoins = HashSet<Triple<String, Int, Int>>()
        val cbJumperJoins = HashSet<Triple<String, Int, Int>>()
        val cbPortBarrels = HashSet<Triple<String, Int, Int>>()
        val cbRowSeen = HashSet<Set<Triple<String, Int, Int>>>()
        var cbRowBarrels = 0; var cbRowJumpers = 0
        val cbWired = HashSet<String>()
        for (w in walls) {
            for (a in (w.signalWiring?.assignments ?: emptyList())) {
                // Only the first carbon wall in a chain is counted. Panels from other walls in
                // that chain are skipped.
                val first = a.panelChain.firstOrNull { carbonById.containsKey(it.wallID.toString()) } ?: continue
                val wid = first.wallID.toString()
                val wall = carbonById[wid] ?: continue
                cbWired.add(wid)
                if (wall.wiringRoutingMode.isColumnMajor()) {
                    a.panelChain.first().let {
                        // A chain that starts on the top row needs a barrel at its first panel.
                        if (it.wallID.toString() == wid && it.row == 0) cbPortBarrels.add(Triple(wid, it.col, 0))
                    }
                    for (i in 0 until a.panelChain.size - 1) {
                        val x = a.panelChain[i]; val y = a.panelChain[i + 1]
                        // Only neighbours next to each other in the same row of this wall count as
                        // joins. Steps down a column are ignored.
                        if (x.wallID == y.wallID && x.wallID.toString() == wid &&
                            x.row == y.row && abs(x.col - y.col) == 1
                        ) {
                            val key = Triple(wid, minOf(x.col, y.col), x.row)
                            if (x.row == 0) cbBarrelJoins.add(key) else cbJumperJoins.add(key)
                        }
                    }
                } else {
                    val panels = a.panelChain
                        .filter { it.wallID.toString() == wid }
                        .map { Triple(wid, it.col, it.row) }
                        .toSet()
                    // The same set of panels reached by more than one chain is counted once.
                    if (panels.size >= 2 && cbRowSeen.add(panels)) {
                        val conns = panels.size - 1
                        // Example: 5 panels give 4 joins, which is 2 barrels and 2 jumpers, and
                        // one extra barrel when the wall is redundant.
                        cbRowBarrels += (conns + 1) / 2
                        cbRowJumpers += conns / 2
                        if (wall.signalRedundant && panels.size % 2 == 1) cbRowBarrels += 1
                    }
                }
            }
        }
        // Carbon walls without signal wiring: one top barrel per column pair.
        for (wall in allCarbonWalls) if (!cbWired.contains(wall.id.toString())) {
            // Columns 0, 2, 4… each take a barrel to the next column. Example: 5 columns give
            // barrels at 0 and 2.
            for (c in 0 until wall.widthPanels - 1 step 2) cbBarrelJoins.add(Triple(wall.id.toString(), c, 0))
        }
        val cbBarrels = cbBarrelJoins.size + cbPortBarrels.size + cbRowBarrels
        val cbJumpers = cbJumperJoins.size + cbRowJumpers

        // CB barrels + CB jumpers
        if (cbBarrels > 0) item("Ethercon Barrel", GearItem.GearCategory.SIGNAL, cbBarrels, notes = "Carbon top-to-top + port-on-top").also(items::add)
        if (cbJumpers > 0) item("1' Ethercon Jumper (CB)", GearItem.GearCategory.SIGNAL, cbJumpers, notes = "Carbon bottom-to-bottom").also(items::add)

        if (boAllTotal > 0)  item("1' Ethercon Jumper", GearItem.GearCategory.SIGNAL, boAllTotal, notes = "For BO · 1 per BO tile").also(items::add)
        // GP jumpers keep a flat 20 spares.
        if (gpEthercon > 0) item("2' Ethercon Jumper (GP2)", GearItem.GearCategory.SIGNAL, gpEthercon, 20, notes = "For GP · tile-to-tile").also(items::add)

        // ── DISTRIBUTION_BOXES fiber demand ────────────────────────────────────
        // One fiber run per XD / QD-S box, two when the processor group is redundant.
        val xdGroups = groupsOf(ProcessorType.BROMPTON_SX40) + sq200Groups
        var xdFiberNeeded = 0
        for (group in xdGroups) {
            val boxes = getBoxesAfterAssignment(group)
            // A group whose first wall is missing counts as not redundant.
            val redundantProc = group.walls.firstOrNull()?.processorRedundancy ?: false   
            xdFiberNeeded += boxes * if (redundantProc) 2 else 1
        }

        // Cables sized from stock under ETS mode, generic cables otherwise
        if (isEtsMode) {
            // This is safe because isEtsMode is true only when stockLookup was not null.
            val lookup = stockLookup!!
            // Primary and redundant port counts (signal ports may be fractional)
            val primaryPorts = ceil(totalSignalPorts - redundantSignalPorts / 2.0).toInt()
            val redundantPorts = ceil(redundantSignalPorts / 2.0).toInt()

            // Primary runs use 33' Ethercon, redundant runs 50'; whatever the
            // stock can't cover falls back to 25' runs.
            val stock33 = lookup("33' Ethercon Cable (UNSHIELDED)") ?: Int.MAX_VALUE
            val stock50 = lookup("50' Ethercon Cable (UNSHIELDED)") ?: Int.MAX_VALUE
            val ethercon33 = minOf(primaryPorts, stock33)
            val ethercon50 = minOf(redundantPorts, stock50)
            // Example: 40 primary ports with 30 in stock, and 10 redundant with 20 in stock, give
            // 30 of 33', 10 of 50' and 10 of 25'.
            val ethercon25 = maxOf(0, primaryPorts - stock33) + maxOf(0, redundantPorts - stock50)
            if (ethercon33 > 0) item("33' Ethercon Cable (UNSHIELDED)", GearItem.GearCategory.SIGNAL, ethercon33, 10, notes = "1 per port · primary run").also(items::add)
            if (ethercon50 > 0) item("50' Ethercon Cable (UNSHIELDED)", GearItem.GearCategory.SIGNAL, ethercon50, 10, notes = "1 per port · redundant run").also(items::add)
            if (ethercon25 > 0) item("25' Ethercon Cable (UNSHIELDED)", GearItem.GearCategory.SIGNAL, ethercon25, 5, notes = "Overflow from 33'/50' runs").also(items::add)

            // XD fibers · SX40 / QD-S → XDs: 250' runs up to one per XD box, then 100' stock, then 500' OpticalCON DUO
            if (xdFiberNeeded > 0) {
                val stock100 = lookup("100' 4 Ch LC Single Mode Fiber Cable") ?: Int.MAX_VALUE
                val stock500 = lookup("500' OpticalCON DUO Singlemode Fiber Tactical Cable w/Reel") ?: Int.MAX_VALUE
                // At most one 250' run per XD box. Redundant groups' second runs spill over to
                // 100' stock, then to 500'.
                val used250 = minOf(xdFiberNeeded, totalXD)
                val overflow100 = maxOf(0, xdFiberNeeded - used250)
                val used100 = minOf(overflow100, stock100)
                // Runs that even 500' stock can't cover are dropped from the list.
                val overflow500 = maxOf(0, overflow100 - stock100)
                val used500 = minOf(overflow500, stock500)
                if (used250 > 0) item("250' 4 Ch LC Single Mode Fiber Cable", GearItem.GearCategory.SIGNAL, used250, 1, notes = "SX40 / QD-S → XD · 1 per box").also(items::add)
                if (used100 > 0) item("100' 4 Ch LC Single Mode Fiber Cable", GearItem.GearCategory.SIGNAL, used100, 2, notes = "SX40 / QD-S → XD · overflow from 250' (redundant proc)").also(items::add)
                if (used500 > 0) item("500' OpticalCON DUO Singlemode Fiber Tactical Cable w/Reel", GearItem.GearCategory.SIGNAL, used500, 1, notes = "SX40 / QD-S → XD · overflow from 100'").also(items::add)
            }
        } else {
            // 1GbE cable per signal port, 2.5GbE cable per Helios 2.5GbE port
            val ports25 = helios25Ports
            val total25 = ceil(ports25).toInt()
            // Helios 2.5GbE ports are taken out of the 1GbE count, so no port gets both cables.
            val total1g = ceil(totalSignalPorts - ports25).toInt()
            if (total1g > 0)  item("1GbE Ethernet Cable", GearItem.GearCategory.SIGNAL, total1g, 5, notes = "1 per signal port").also(items::add)
            if (total25 > 0)  item("2.5GbE Ethernet Cable", GearItem.GearCategory.SIGNAL, total25, 5, notes = "1 per Helios 2.5GbE port").also(items::add)

            // LC fiber: SX40/QD-S → XD
            if (xdFiberNeeded > 0) item("LC Fiber Cable", GearItem.GearCategory.SIGNAL, xdFiberNeeded, 1, notes = "SX40 / QD-S → XD · 1 per box").also(items::add)

            // 100G QSFP28 cables, SQ200 → QD-S distribution boxes (1 per box)
            if (totalQDS > 0) item("100G QSFP28 Cable", GearItem.GearCategory.SIGNAL, totalQDS, 1, notes = "SQ200 → QD-S · 1 per box").also(items::add)
        }

        // ── TRUE1 run jumpers ──────────────────────────────────────────────────
        if (boAllTotal > 0) item("1' TRUE1 Jumper (BO)", GearItem.GearCategory.POWER, boAllTotal, notes = "For BO · 1 per BO tile").also(items::add)
        if (gpTrue1Jumpers > 0) item("2' TRUE1 Jumper (GP2)", GearItem.GearCategory.POWER, gpTrue1Jumpers, 20, notes = "For GP · tile-to-tile").also(items::add)

        // ── POWER_PLUGS ────────────────────────────────────────────────────────
        val allPowerCircuits = ledGroups.flatMap { group ->
            val wall = group.walls.firstOrNull()
            val distros = wall?.powerWiring?.distros
            if (distros != null) {
                distros.flatMap { distro -> distro.socapexOutputs.flatMap { out -> out.circuits } }
            } else {
                emptyList()
            }
        }
        
        // Only circuits with at least two non-empty Y branches need a splitter.
        val yCableCount = allPowerCircuits.count { (it.yCableBranches?.count { b -> b.isNotEmpty() } ?: 0) >= 2 }
        // With no Y‑cables, one splitter per two columns is used, rounded down for each wall.
        val true1_2fer = if (yCableCount > 0) yCableCount else ledWalls.sumOf { it.widthPanels / 2 }
        if (true1_2fer > 0) {
            val notes = if (yCableCount > 0) "Y-cable power chaining splitters" else "1 per 2 columns"
            item("TRUE1 2fer (LED)", GearItem.GearCategory.POWER, true1_2fer, notes = notes).also(items::add)
        }
        if (ledWalls.isNotEmpty()) {
            // Always at least one distro. Each full 400 A adds another, so 800 A gives 3.
            val distroCount = 1 + (totalPowerAmps / 400.0).toInt()
            item("Distro 48ch 400A LED", GearItem.GearCategory.POWER, distroCount, notes = "400A SOCAx8").also(items::add)
        }

        // ── POWER_PLUGS Socapex breakouts ──────────────────────────────────────
        var socapexBreakout = 0
        for (group in ledGroups) {
            val wall = group.walls.firstOrNull()
            val distros = wall?.powerWiring?.distros
            socapexBreakout += if (distros != null) {
                // From wiring: one breakout per Socapex output that feeds panels. Without wiring:
                // ceil(columns/6).
                distros.flatMap { it.socapexOutputs }.count { it.totalPanels > 0 }
            } else {
                ceil(group.walls.sumOf { it.widthPanels } / 6.0).toInt()
            }
        }
        if (socapexBreakout > 0) {
            item("15' Socapex Breakout to NAC3FX-W TRUE1 (Female)", GearItem.GearCategory.POWER, socapexBreakout, 1, notes = "qty = ceil(cols/6)").also(items::add)
            item("50' Socapex 19 pin, 6-circuit, MultiCable, 208V/20A", GearItem.GearCategory.POWER, socapexBreakout, 2, notes = "qty = socapex breakouts").also(items::add)
            item("100' Socapex 19 pin, 6-circuit, MultiCable, 208V/20A", GearItem.GearCategory.POWER, socapexBreakout, 2, notes = "qty = socapex breakouts").also(items::add)
        }

        // ── GP2 CORNER BRACKETS ────────────────────────────────────────────────
        for ((name, entry) in gp2CornerBracketCounts()) {
            if (entry.qty > 0) item(name, GearItem.GearCategory.RIGGING_HARDWARE, entry.qty, notes = entry.notes).also(items::add)
        }

        // ── ACCESSORIES ────────────────────────────────────────────────────────
        if (ledWalls.isNotEmpty()) item("DeWALT 3 x 360 Line Laser", GearItem.GearCategory.ACCESSORIES, 1, notes = "Always required").also(items::add)
        if (floorScreenCount >= 1) {
            // Levels and mallets stop at 2, however many floor screens there are.
            val q = minOf(floorScreenCount, 2)
            item("24\" Level", GearItem.GearCategory.ACCESSORIES, q).also(items::add)
            item("Dead-Blow Mallet ( LED Only )", GearItem.GearCategory.ACCESSORIES, q).also(items::add)
        }
        if (totalBaseTrussUsed > 0) item("Square Wood Pad", GearItem.GearCategory.ACCESSORIES, totalBaseTrussUsed, notes = "1 per base truss").also(items::add)

        // ── SPECIAL_FIXTURES ──────────────────────────────────────────────────
        val sfCounts = mutableMapOf<String, Int>()
        for (wall in walls) {
            // Special fixtures are counted only on walls with rounded corners.
            if (wall.roundedCorners) {
                for (name in wall.selectedSpecialFixtures) {
                    sfCounts[name] = (sfCounts[name] ?: 0) + 1
                }
            }
        }
        // Names are sorted so the list comes out in the same order every time.
        for (name in sfCounts.keys.sorted()) {
            item(name, GearItem.GearCategory.SPECIAL_FIXTURES, sfCounts[name]!!).also(items::add)
        }

        // ── Per-product extras (data-driven) ───────────────────────────────────
        items.addAll(ProductGearRules.gearItemsFor(walls))

        // Drop empty lines, merge lines sharing key, category and kit, then
        // number them in order.
        return mergeSameLines(items.filter { it.total > 0 })
            .mapIndexed { idx, gi -> gi.also { it.insertionOrder = idx } }
    }

    /** Merges items sharing key, category and kit: quantities, spares, cases,
     *  weight and ballast are summed; distinct non-blank notes are joined in order. */
    private fun mergeSameLines(items: List<GearItem>): List<GearItem> {
        // A LinkedHashMap keeps the place where each key was first seen, so merged lines keep
        // their first position.
        val merged = LinkedHashMap<Triple<*, *, *>, GearItem>()
        for (gi in items) {
            val k = Triple(gi.key, gi.category, gi.kitOf)
            val prev = merged[k]
            if (prev == null) {
                merged[k] = gi
            } else {
                // Blank notes are dropped and repeats removed. The notes are joined with " · " in
                // the order they were added.
                val combinedNotes = listOf(prev.notes, gi.notes)
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString(" · ")
                // Fields not listed here, such as the id, are taken from the first line seen.
                merged[k] = prev.copy(
                    calculated = prev.calculated + gi.calculated,
                    spare = prev.spare + gi.spare,
                    casesNeeded = prev.casesNeeded + gi.casesNeeded,
                    notes = combinedNotes,
                    weightLbs = prev.weightLbs + gi.weightLbs,
                    ballastLbs = prev.ballastLbs + gi.ballastLbs,
                )
            }
        }
        return merged.values.toList()
    }
}
