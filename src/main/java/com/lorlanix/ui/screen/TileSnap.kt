package com.lorlanix.ui.screen

import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.HalfTile
import com.lorlanix.models.HangGapMode
import com.lorlanix.models.PlacedFixture
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.TileCell
import com.lorlanix.models.TrianglePosition

// ── Snapshot types ────────────────────────────────────────────────────────────

internal data class TileSnap(
    val tiles: Set<TileCell>,
    val placed: List<PlacedFixture>,
    val corners: Set<CornerPosition>,
    val triangles: Set<TrianglePosition>,
    val bigTriangles: Set<BigTrianglePosition>,
    val mode: HangGapMode?,
    val rigging: RiggingMethod,
    val firstHalf: Boolean,
    val lastHalf: Boolean,
    val halves: Set<HalfTile>,
)
