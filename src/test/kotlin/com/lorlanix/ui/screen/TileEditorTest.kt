/*
 * Drives the tile editor's free functions (fixture and half-tile toggles, afterEdit, commit, undo
 * and redo) against a 4 × 3 wall whose editor state lives in Compose state holders held as fields.
 * JUnit makes a new instance per test, so each test starts from a fresh, fully live wall. A
 * refused edit leaves the state unchanged and puts a message in problem, while an accepted one
 * sets problem back to null. now() snapshots the editable state; commit and afterEdit compare that
 * before-snapshot with the current values.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.FixtureKind
import com.lorlanix.models.HalfTile
import com.lorlanix.models.HangGapMode
import com.lorlanix.models.PlacedFixture
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TileCell
import com.lorlanix.models.TrianglePosition
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The tile editor's rules on a hanging 4 × 3 Graphite wall. */
class TileEditorTest {
    private val wall = ScreenWall(widthPanels = 4, heightRows = 3)
    /**
     * The tiles switched off; empty means all twelve tiles are live.
     */
    private val tiles = mutableStateOf(emptySet<TileCell>())
    private val placed = mutableStateOf(emptyList<PlacedFixture>())
    private val corners = mutableStateOf(emptySet<CornerPosition>())
    private val triangles = mutableStateOf(emptySet<TrianglePosition>())
    private val bigTriangles = mutableStateOf(emptySet<BigTrianglePosition>())
    private val mode = mutableStateOf(HangGapMode.STRUCTURE)
    private val rigging = mutableStateOf(wall.rigging)
    private val firstHalf = mutableStateOf(false)
    private val lastHalf = mutableStateOf(false)
    private val halves = mutableStateOf(emptySet<HalfTile>())
    private val problem = mutableStateOf<String?>(null)
    /**
     * Undo and redo stacks of whole-editor snapshots; the last element is the next step.
     */
    private val undo = mutableStateListOf<TileSnap>()
    private val redo = mutableStateListOf<TileSnap>()

    /**
     * Captures the ten editable values used as the before state for commit and afterEdit.
     */
    private fun now() = snap(tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves)
    /**
     * Passes every piece of editor state, so the toggle can check the neighbouring tiles and add
     * to or remove from placed.
     */
    private fun fixture(cell: TileCell, corner: CornerPosition) = toggleFixture(
        wall, problem, tiles, mode, rigging, placed, corners, triangles, bigTriangles, firstHalf, lastHalf, halves,
        cell, FixtureKind.ROUND_CORNER, corner,
    )
    private fun half(cell: TileCell, keepTop: Boolean) = toggleHalfTile(
        problem, halves, wall, tiles, mode, rigging, placed, corners, triangles, bigTriangles, firstHalf, lastHalf, cell, keepTop,
    )

    @Test
    fun `a corner fixture goes on an edge corner, is refused inside the wall and comes off again`() {
        // Tile (1, 1) has the live tile (1, 0) above its top-left corner.
        fixture(TileCell(1, 1), CornerPosition.TL)
        // The refusal names the corner and the neighbour that blocks it, and places nothing.
        assertEquals("A TL fixture needs no live tile above it", problem.value)
        assertEquals(emptyList(), placed.value)

        // Tile (0, 0) is the wall's top-left tile, with no tile above, so a TL fixture is
        // accepted.
        fixture(TileCell(0, 0), CornerPosition.TL)
        assertNull(problem.value)
        assertEquals(listOf(PlacedFixture(0, 0, FixtureKind.ROUND_CORNER, CornerPosition.TL)), placed.value)

        // Toggling the same fixture a second time removes it.
        fixture(TileCell(0, 0), CornerPosition.TL)
        assertEquals(emptyList(), placed.value)
    }

    @Test
    fun `a half tile switches sides, goes back to full, and is refused on a tile that is off`() {
        half(TileCell(2, 1), keepTop = true)
        assertEquals(setOf(HalfTile(2, 1, true)), halves.value)
        // The same cell with the other side switches the half rather than adding a second one.
        half(TileCell(2, 1), keepTop = false)
        assertEquals(setOf(HalfTile(2, 1, false)), halves.value)
        // Repeating the side already set brings the tile back to full.
        half(TileCell(2, 1), keepTop = false)
        assertEquals(emptySet(), halves.value)

        // Marks tile (2, 1) as switched off, so it cannot be halved.
        tiles.value = setOf(TileCell(2, 1))
        half(TileCell(2, 1), keepTop = true)
        assertEquals(emptySet(), halves.value)
        assertTrue(problem.value != null)
    }

    @Test
    fun `switching off a tile above live tiles of a hanging wall asks how it hangs`() {
        val askHang = mutableStateOf(false)
        val askFloor = mutableStateOf(false)
        val before = now()
        // Tile (1, 1) is in the middle row, with the live tile (1, 2) still below it.
        tiles.value = setOf(TileCell(1, 1))
        // afterEdit compares the state against before and raises the hang question, not the floor
        // one.
        afterEdit(wall, tiles, mode, rigging, placed, corners, triangles, bigTriangles, firstHalf, lastHalf, halves, askHang, askFloor, before)
        assertTrue(askHang.value)
        assertEquals(false, askFloor.value)
    }

    @Test
    fun `undo brings a switched-off tile back, redo switches it off again, a new edit drops the redo`() {
        var before = now()
        tiles.value = setOf(TileCell(0, 0))
        // The change from before pushes one undo step.
        commit(undo, redo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, before)
        // An edit that changes nothing leaves no undo step.
        commit(undo, redo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, now())
        assertEquals(1, undo.size)

        // Undo restores the top snapshot and moves the current state onto redo.
        undoStep(undo, redo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, problem)
        assertEquals(emptySet(), tiles.value)
        assertEquals(0, undo.size)
        assertEquals(1, redo.size)

        // redoStep takes the redo stack first, then undo, the reverse of undoStep's order.
        redoStep(redo, undo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, problem)
        assertEquals(setOf(TileCell(0, 0)), tiles.value)
        assertEquals(1, undo.size)

        undoStep(undo, redo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, problem)
        before = now()
        tiles.value = setOf(TileCell(3, 2))
        // A real edit after an undo clears redo, leaving only the new step on undo.
        commit(undo, redo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, before)
        assertEquals(0, redo.size)
        assertEquals(1, undo.size)
    }
}
