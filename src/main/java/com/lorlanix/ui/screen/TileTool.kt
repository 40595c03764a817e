/*
 * Lists the tile editing tools and their labels; tools that place a fixture carry its FixtureKind.
 */
package com.lorlanix.ui.screen

import com.lorlanix.models.FixtureKind

// ── Tool mode ────────────────────────────────────────────────────────────────

internal enum class TileTool(val label: String, val fixture: FixtureKind? = null) {
    DISABLE("Switch Off"),
    ENABLE("Switch On"),
    ROUND("Round Corner", FixtureKind.ROUND_CORNER),
    TRIANGLE("Triangle", FixtureKind.TRIANGLE),
    BIG_TRIANGLE("Big Triangle", FixtureKind.BIG_TRIANGLE),
    HALF("Half Tile");

    /**
     * True only for DISABLE and ENABLE.
     */
    val paints get() = this == DISABLE || this == ENABLE
}
