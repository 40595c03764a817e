/*
 * Draws the given TileTool's fixture by passing it and the colour to iconFixture in the DrawScope.
 */
package com.lorlanix.ui.screen

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.lorlanix.models.FixtureKind

/** Icon: the fixture of the tool. */
internal class FixtureIcon(
    private val t: TileTool,
) : (DrawScope, Color) -> Unit {
    override fun invoke(
        drawScope: DrawScope,
        c: Color,
    ) {
        // A tool without a fixture throws NullPointerException here.
        val fixture: FixtureKind = t.fixture!!
        with(drawScope) { iconFixture(fixture, c) }
    }
}
