/*
 * Checks screen snapshots. buildSnapshot freezes walls and a gear list under a name.
 * encodeSnapshotLibrary and decodeSnapshotLibrary store a library of snapshots without signal
 * wiring. planSnapshotImport merges incoming snapshots into a library by id and timestamp. A
 * snapshot of one screen taken inside a larger project carries the same gear as that screen set up
 * as a project of its own.
 */
package com.lorlanix.persistence

import com.lorlanix.gear.GearExportLists
import com.lorlanix.models.GearItem
import com.lorlanix.models.ProductType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SnapshotsTest {
    private val walls = listOf(
        ScreenWall(name = "Main", widthPanels = 6, heightRows = 3),
        ScreenWall(name = "Side", widthPanels = 4, heightRows = 3),
    )
    /**
     * One item with a positive total and one with zero, so the snapshot's gear filter has
     * something to drop.
     */
    private val gear = listOf(
        GearItem(name = "Socapex 19-pin", category = GearItem.GearCategory.POWER, calculated = 4, spare = 1),
        GearItem(name = "Unused", category = GearItem.GearCategory.SIGNAL, calculated = 0),
    )

    @Test
    fun snapshotLibraryRoundTripsWithoutWiring() {
        val snap = buildSnapshot("Stage left", walls.map { it.copy(signalWiring = SignalWiringData(emptyList())) }, gear)
        // The snapshot keeps the wall ids as strings, in wall order.
        assertEquals(walls.map { it.id.toString() }, snap.wallIds)
        // Only items with a positive total are frozen, with their calculated quantity.
        assertEquals(listOf(SnapshotGearEntry("Socapex 19-pin", 4, "Power")), snap.gearEntries)
        // The display label counts the walls: two walls give "2 screens".
        assertEquals("2 screens", snap.displayLabel)

        val bytes = encodeSnapshotLibrary(listOf(snap))
        // Encoding strips the signal wiring, so the decoded snapshot equals withoutWiring() rather
        // than the snapshot as built.
        assertEquals(listOf(snap.withoutWiring()), decodeSnapshotLibrary(bytes))
        assertEquals(listOf(null, null), decodeSnapshotLibrary(bytes)!!.single().wallConfigs.map { it.signalWiring })
        // A bare array of snapshots is read too; an object of another format is not.
        val bare = "[" + bytes.decodeToString().substringAfter("\"snapshots\":[").removeSuffix("}")
        // The bare array is cut out of the encoded object's snapshots field, which shows that a
        // library is written as an object wrapping that array.
        assertEquals(listOf(snap.withoutWiring()), decodeSnapshotLibrary(bare.encodeToByteArray()))
        // An object whose format value is not the library's own decodes to null.
        assertNull(decodeSnapshotLibrary("{\"format\":\"other\",\"snapshots\":[]}".encodeToByteArray()))
    }

    @Test
    fun importAddsNewSnapshotsAndReplacesOnlyOlderOnes() {
        val a = ScreenSnapshot("a", "A", emptyList(), emptyList(), emptyList(), createdAt = 10)
        val b = ScreenSnapshot("b", "B", emptyList(), emptyList(), emptyList(), createdAt = 10)
        val library = listOf(a, b)
        val incoming = listOf(a.copy(updatedAt = 20), b.copy(updatedAt = 5), a.copy(name = "dup"),
            ScreenSnapshot("c", "C", emptyList(), emptyList(), emptyList(), createdAt = 1))
        val plan = planSnapshotImport(library, incoming)
        // Incoming a with updatedAt 20 is newer than the library copy's 10 and is saved as an
        // update. c is new and is added. b with updatedAt 5 is older and is not saved, and neither
        // is the second a. The counts come to one each.
        assertEquals(listOf("a", "c"), plan.toSave.map { it.id })
        assertEquals(Triple(1, 1, 1), Triple(plan.added, plan.updated, plan.skipped))
    }

    @Test
    fun oneScreenSnapshotHoldsThatScreensGearOnly() {
        val group = UUID.randomUUID()
        val side = ScreenWall(name = "Side Screen", widthPanels = 4, heightRows = 2, product = ProductType.ROE_BLACK_PEARL2_V2)
        val store = ProjectStore()
        store.updateWalls(listOf(
            ScreenWall(name = "Stage Left", widthPanels = 8, heightRows = 4, product = ProductType.GRAPHITE, processorGroupID = group),
            ScreenWall(name = "Stage Right", widthPanels = 6, heightRows = 3, product = ProductType.ROE_BO2, processorGroupID = group),
            side,
        ))
        // The Side Screen as a project of its own.
        val alone = ProjectStore()
        alone.updateWalls(listOf(side))
        // As the phone's "Save to library" builds it for one screen.
        val wall = store.walls.value.last()
        // GearExportLists.project is given only the last wall, so its gear is worked out for that
        // screen within the full store.
        val snap = buildSnapshot("Side", listOf(wall), GearExportLists.project(store, listOf(wall), null))
        // The one-screen gear matches the standalone project's gear, even though the other two
        // walls share a processor group in the full store.
        assertEquals(buildSnapshot("Side", alone.walls.value, GearExportLists.project(alone, alone.walls.value, null)).gearEntries, snap.gearEntries)
        // The processor entry for the lone screen has a quantity of exactly one.
        assertEquals(1, snap.gearEntries.single { it.name == "Brompton Tessera SX40 Processor" }.qty)
    }
}
