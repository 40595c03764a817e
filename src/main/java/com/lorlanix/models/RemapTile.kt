package com.lorlanix.models

import java.util.UUID

data class RemapTile(
    val key: String,
    val wallId: UUID,
    val sourceWall: ScreenWall,
    // Canvas position of this tile's top-left, in panels.
    val canvasX: Int,
    val canvasY: Int,
    // The panel footprint of this tile.
    val displayPanels: Int,
    val displayRows: Int,
    val label: String,
    val isPart2: Boolean,
    val firstRowHalf: Boolean,
    val lastRowHalf: Boolean,
    // Position in the SOURCE wall's panel grid. sectionIndex sizes the
    // color step (0 = no step).
    val sourceStartCol: Int = 0,
    val sourceStartRow: Int = 0,
    val sectionIndex: Int = 0
) {
    /**
     * Pixel size is the panel footprint times the source wall's per-panel pixels: 3 panels of 128
     * wide gives 384.
     */
    val pixelWidth: Int get() = displayPanels * sourceWall.pixelsWide
    val pixelHeight: Int get() = displayRows * sourceWall.pixelsTall

    // Whether this section reaches the matching edge of the source wall.
    val holdsLeftEdge: Boolean get() = sourceStartCol == 0
    /**
     * Uses >= so a section running past the source wall's last column still counts as holding the
     * right edge.
     */
    val holdsRightEdge: Boolean get() = sourceStartCol + displayPanels >= sourceWall.widthPanels
    val holdsTopEdge: Boolean get() = sourceStartRow == 0
    val holdsBottomEdge: Boolean get() = sourceStartRow + displayRows >= sourceWall.heightRows

    /**
     * True only when the section holds both edges meeting at that corner.
     */
    fun holdsCorner(isLeft: Boolean, isTop: Boolean): Boolean =
        (if (isLeft) holdsLeftEdge else holdsRightEdge) &&
            (if (isTop) holdsTopEdge else holdsBottomEdge)

    // Color index of this section: the source's color, stepped per section
    // when the source wall has section colors enabled.
    val displayColorIndex: Int
        get() {
            if (!sourceWall.canvasRemapSectionColors || sectionIndex == 0) {
                return sourceWall.colorIndex
            }
            // With section colors on, the index steps around an eight-color cycle: colorIndex 6 at
            // sectionIndex 3 gives (6 + 3) % 8 = 1. Section 0 keeps the source color unchanged.
            return (sourceWall.colorIndex % BUILT_IN_WALL_COLORS + sectionIndex) % BUILT_IN_WALL_COLORS
        }
}
