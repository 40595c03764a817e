package com.lorlanix.models

import com.lorlanix.persistence.decodeProject
import com.lorlanix.persistence.encodeProject
import com.lorlanix.persistence.snapshotProjectData
import java.util.UUID
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProjectStoreTest {
    private fun main(group: UUID? = null) = ScreenWall(
        name = "Main", widthPanels = 10, heightRows = 5, product = ProductType.BLACK_ONYX, processorGroupID = group,
    )
    private fun side(group: UUID? = null) = ScreenWall(
        name = "Side", widthPanels = 8, heightRows = 3, product = ProductType.GRAPHITE, processorGroupID = group,
        colorIndex = 1, redundancy = false, frequency = Frequency.HZ50,
    )

    // Wiring is rebuilt by the router and the canvas crop is transient, so walls are compared without them.
    private fun plain(walls: List<ScreenWall>) =
        walls.map { it.copy(signalWiring = null, powerWiring = null, groupCanvasCrop = null) }

    @Test
    fun savedProjectReopensInANewStoreWithTheSameContent() {
        val group = UUID.randomUUID()
        val store = ProjectStore()
        store.updateWalls(listOf(main(group), side()))
        store.setProjectName("Arena")
        store.setGearOverride("Socapex 19-pin", calculated = 4, spare = 1)
        store.addManualAdditions(listOf(ManualAddition(clientID = "ACME", itemName = "Truss", qty = 2)))
        store.setPerScreenOverride(store.walls.value[1].id.toString(), "Truss", spare = 3)
        store.setProcessorConfig(ProcessorConfig(groupKey = group.toString(), localIndex = 0, displayNumber = 5.0))
        store.setSummaryGearListByScreen(true)
        store.overlayShowArMarkers = true
        store.setPreviewSettings("main", PreviewSettings(on = true, panX = 12.0))
        store.setLiveMonitorIps(listOf("127.0.0.50"))

        val data = decodeProject(encodeProject(snapshotProjectData(store)))
        assertNotNull(data)
        val reopened = ProjectStore()
        reopened.loadProject(data)

        assertEquals(plain(store.walls.value), plain(reopened.walls.value))
        assertEquals(listOf(group, null), reopened.walls.value.map { it.processorGroupID })
        assertEquals("Arena", reopened.projectName.value)
        assertEquals(mapOf("Socapex 19-pin" to GearOverride(calculated = 4, spare = 1)), reopened.gearOverrides.value)
        assertEquals(store.manualAdditions.value, reopened.manualAdditions.value)
        assertEquals(store.perScreenOverrides.value, reopened.perScreenOverrides.value)
        assertEquals(store.processorConfigs.value, reopened.processorConfigs.value)
        assertTrue(reopened.summaryGearListByScreen.value)
        assertTrue(reopened.overlayShowArMarkers)
        assertEquals(PreviewSettings(on = true, panX = 12.0), reopened.previewSettingsFor("main"))
        assertTrue("127.0.0.50" in reopened.liveMonitorIps.value)
        // A load is not an edit: the reopened store is clean and counts one generation.
        assertFalse(reopened.isDirtyState.value)
        assertEquals(1L, reopened.projectGeneration.value)
    }

    @Test
    fun loadMovesLegacyProjectBrightnessOntoWallsStillAtFullBrightness() {
        val data = decodeProject(
            """{"projectName":"Old","brightnessPercent":80.0,"walls":[{"name":"A"},{"name":"B","brightnessPercent":90.0}]}""",
        )
        assertNotNull(data)
        val store = ProjectStore()
        store.loadProject(data)
        assertEquals(listOf(80.0, 90.0), store.walls.value.map { it.brightnessPercent })
    }

    @Test
    fun undoRestoresEarlierWallListsAndKeepsFiftySteps() {
        val store = ProjectStore()
        // Empty walls keep the router out of the way; only the list matters here.
        for (i in 1..55) store.updateWalls(listOf(ScreenWall(name = "step $i")))
        assertTrue(store.canUndo.value)
        assertTrue(store.isDirtyState.value)
        store.undo()
        assertEquals("step 54", store.walls.value.single().name)
        // 55 edits pushed 55 snapshots; only the newest 50 (the states after steps 5..54) are kept.
        repeat(49) { store.undo() }
        assertEquals("step 5", store.walls.value.single().name)
        assertFalse(store.canUndo.value)
        store.undo()
        assertEquals("step 5", store.walls.value.single().name)
    }

    @Test
    fun combineTwoUngroupedWallsIntoOneGroupAndUncombineThem() {
        val store = ProjectStore()
        store.updateWalls(listOf(main(), side()))
        val (a, b) = store.walls.value
        store.combineWalls(a.id, b.id)

        val (ca, cb) = store.walls.value
        assertNotNull(ca.processorGroupID)
        assertEquals(ca.processorGroupID, cb.processorGroupID)
        // The second wall takes the first member's colour and signal settings and sits to its right.
        assertEquals(0, cb.colorIndex)
        assertTrue(cb.redundancy)
        assertEquals(Frequency.HZ60, cb.frequency)
        assertEquals(listOf(0, ca.pixelWidth), listOf(ca.groupPanelCol, cb.groupPanelCol))

        // Taking one wall out leaves a group of one, which is dissolved as well.
        store.uncombineWall(cb.id)
        assertEquals(listOf(null, null), store.walls.value.map { it.processorGroupID })
    }

    @Test
    fun combiningWallsOfTwoGroupsJoinsBothGroupsInOneSubgroup() {
        val g1 = UUID.randomUUID()
        val g2 = UUID.randomUUID()
        val store = ProjectStore()
        store.updateWalls(listOf(main(g1), side(g2), side(g2).copy(name = "Side 2")))
        val (a, b) = store.walls.value
        store.combineWalls(a.id, b.id)

        val walls = store.walls.value
        val sub = walls.first().subgroupID
        assertNotNull(sub)
        assertEquals(listOf(sub, sub, sub), walls.map { it.subgroupID })
        assertEquals(listOf(g1, g2, g2), walls.map { it.processorGroupID })
        assertEquals(listOf(Frequency.HZ60, Frequency.HZ60, Frequency.HZ60), walls.map { it.frequency })
    }

    @Test
    fun dissolvingASubgroupRoutesItsGroupsAloneAgain() {
        val store = ProjectStore()
        store.updateWalls(listOf(main(UUID.randomUUID()), side(UUID.randomUUID()).copy(frequency = Frequency.HZ60)))
        val (a, b) = store.walls.value
        store.combineWalls(a.id, b.id)
        fun sidePortsPerSection() = store.walls.value[1].signalWiring!!.assignments
            .map { it.portID }.distinct().groupingBy { it.xdSection }.eachCount()
        // In the subgroup the side group's ports follow the main group's three: A4-A10, then B1.
        assertEquals(mapOf(XDSection.A to 7, XDSection.B to 1), sidePortsPerSection())
        store.dissolveSubgroup(store.walls.value[0].subgroupID!!)
        // Routed alone again, it starts at A1: A1-A8.
        assertEquals(mapOf(XDSection.A to 8), sidePortsPerSection())
    }

    @Test
    fun changingThePowerStandardReroutesThePower() {
        val store = ProjectStore()
        store.setPowerStandard(PowerStandard.USA)
        store.updateWalls(listOf(main().copy(widthPanels = 30, heightRows = 10)))
        assertEquals(5, store.totalSocapexCableCount)
        // 32 A circuits at 230 V carry more panels each than 20 A at 208 V.
        store.setPowerStandard(PowerStandard.EURO_HEAVY)
        assertEquals(2, store.totalSocapexCableCount)
    }

    @Test
    fun newOrOpenedProjectHasNothingToUndo() {
        val store = ProjectStore()
        assertFalse(store.canUndo.value)
        store.updateWalls(listOf(main()))
        store.newProject()
        assertFalse(store.canUndo.value)
        store.updateWalls(listOf(main()))
        store.loadProject(decodeProject("""{"projectName":"Other","walls":[{"name":"A"}]}""")!!)
        store.undo()
        assertEquals(listOf("A"), store.walls.value.map { it.name })
    }

    @Test
    fun processorNumberOverrideBumpsTheUnitsAtOrAfterItAndClears() {
        val store = ProjectStore()
        val keys = List(3) { store.addManualProcessor().substringBefore('#') }
        fun numbers() = deriveProcessorUnits(store.walls.value, store.processorConfigs.value)
            .associate { it.groupKey to it.number }.let { m -> keys.map { m[it] } }
        // Manual cards follow the (empty) automatic units in config order.
        assertEquals(listOf(1.0, 2.0, 3.0), numbers())

        // The third card takes number 1; the cards that used 1 and 2 move up by one.
        store.setProcessorNumber(keys[2], 0, 1.0)
        assertEquals(listOf(2.0, 3.0, 1.0), numbers())

        // Clearing drops only that override: the third card is back on its automatic number.
        store.setProcessorNumber(keys[2], 0, null)
        assertEquals(listOf(2.0, 3.0, 3.0), numbers())
        assertNull(store.processorConfig(keys[2], 0)?.displayNumber)
    }

    @Test
    fun customColoursKeepTheFirstEightAndPersist() {
        val home = System.getProperty("user.home")
        val dir = createTempDirectory("colors").toFile()
        System.setProperty("user.home", dir.path)
        try {
            val store = ProjectStore()
            assertEquals(emptyList(), store.customColors.value)
            for (c in 1..9) store.addCustomColor(c)
            store.addCustomColor(3)
            assertEquals((1..8).toList(), store.customColors.value)
            store.removeCustomColor(2)
            assertEquals(listOf(1, 3, 4, 5, 6, 7, 8), ProjectStore().customColors.value)
        } finally {
            System.setProperty("user.home", home)
            dir.deleteRecursively()
        }
    }

    @Test
    fun totalsOfATwoWallProject() {
        val store = ProjectStore()
        store.setPowerStandard(PowerStandard.USA_1P)
        store.updateWalls(listOf(main(), side().copy(lastRowHalf = true), ScreenWall(name = "Empty")))
        // 50 Black Onyx panels at 170 W, and 16 full + 8 half Graphite tiles at 320 / 160 W.
        assertEquals(2, store.activeWalls.size)
        assertEquals(74, store.totalPanels)
        assertEquals(14900.0, store.totalPowerWatts)
        // 14 900 W / 120 V = 124.1666… A, rounded up to two decimals, or to whole amps per circuit.
        assertEquals(124.17, store.totalPowerAmps)
        assertEquals(125.0, store.totalSinglePhaseAmpsAdjusted)
        assertFalse(store.hasMixedVoltage)
        assertEquals(2, store.logicalScreenCount)
    }
}
