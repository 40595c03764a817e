package com.lorlanix.ui.summary

import com.lorlanix.models.ScreenWall
import com.lorlanix.models.unitWalls
import com.lorlanix.ui.exports.groupDisplayName

/** Display name of [unit]'s screen unit, as the summary names its screen groups. */
fun screenUnitLabel(unit: ScreenWall, allWalls: List<ScreenWall>): String =
    groupDisplayName(unitWalls(unit, allWalls), allWalls)
