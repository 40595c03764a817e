package com.lorlanix.ui.screen

import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TrianglePosition
import java.util.UUID

/**
 * Render-only tile placed on the canvas for a source wall.
 * Carries part-1/part-2 labels, sub-regions of the source wall,
 * and per-tile geometry overrides that default to the wall's own.
 */
private data class CanvasTile(
    val key: String,
    val wallId: UUID,
    val sourceWall: ScreenWall,
    val canvasX: Int,
    val canvasY: Int,
    val displayPanels: Int,
    val label: String,
    val isPart2: Boolean,
    val displayRows: Int = sourceWall.heightRows,
    val sourceStartCol: Int = 0,
    val sourceStartRow: Int = 0,
    val cornerTiles: Set<CornerPosition> = sourceWall.cornerTiles,
    val triangleTiles: Set<TrianglePosition> = sourceWall.triangleTiles,
    val bigTriangleTiles: Set<BigTrianglePosition> = sourceWall.bigTriangleTiles,
    val colorIndex: Int = sourceWall.colorIndex,
    val firstRowHalf: Boolean = sourceWall.firstRowHalf,
    val lastRowHalf: Boolean = sourceWall.lastRowHalf,
)
