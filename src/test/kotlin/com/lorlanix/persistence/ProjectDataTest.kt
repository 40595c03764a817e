/*
 * Checks the project codec. encodeProject writes walls with older enum forms: a number for the
 * routing mode and text labels for the watt formula and the power standard. decodeProject reads
 * these back into equal walls and migrates hand-written old files to current enums and schema
 * version 1. Broken JSON decodes to null.
 */
package com.lorlanix.persistence

import com.lorlanix.models.GearItem
import com.lorlanix.models.PowerStandard
import com.lorlanix.models.PowerWattFormula
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.WiringRoutingMode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProjectDataTest {
    @Test
    fun encodeWritesTheLegacyEnumFormsAndDecodeReadsThemBack() {
        val wall = ScreenWall(
            name = "W", widthPanels = 4, heightRows = 2,
            wiringRoutingMode = WiringRoutingMode.BL_ROW_MAJOR,
            powerWattFormula = PowerWattFormula.ADJUSTED,
            screenPowerStandard = PowerStandard.EURO_LIGHT_1P,
        )
        val bytes = encodeProject(ProjectData(projectName = "P", walls = listOf(wall)))
        val text = bytes.decodeToString()
        // BL_ROW_MAJOR is written as the number 5, not as its enum name.
        assertTrue("\"wiringRoutingMode\":5" in text)
        assertTrue("\"powerWattFormula\":\"adjusted\"" in text)
        // EURO_LIGHT_1P is written as its display label.
        assertTrue("\"screenPowerStandard\":\"EU16 230V Single Phase\"" in text)

        val back = decodeProject(bytes)
        assertNotNull(back)
        assertEquals(listOf(wall), back.walls)
        // A freshly encoded project comes back stamped as schema version 1.
        assertEquals(1, back.schemaVersion)
    }

    @Test
    fun handWrittenOldFileIsRewrittenAndMigrated() {
        val old = """
            {"projectName": "Old",
             "walls": [{"name": "A", "wiringRoutingMode": 6, "powerWattFormula": "At Brightness",
                        "screenPowerStandard": "USA 120V"}],
             "manualAdditions": [{"clientID": "ACME", "itemName": "Truss", "qty": 2, "category":"SIGNAL"}],
             "unknownKey": true}
        """.trimIndent()
        // The unknown key does not stop the decode. The routing number 6 maps to BR_COL_MAJOR, "At
        // Brightness" to ADJUSTED and "USA 120V" to USA_1P.
        val data = decodeProject(old)
        assertNotNull(data)
        val wall = data.walls.single()
        assertEquals(WiringRoutingMode.BR_COL_MAJOR, wall.wiringRoutingMode)
        assertEquals(PowerWattFormula.ADJUSTED, wall.powerWattFormula)
        assertEquals(PowerStandard.USA_1P, wall.screenPowerStandard)
        assertEquals(GearItem.GearCategory.SIGNAL, data.manualAdditions!!.single().category)
        // A file without a schema version is schema 0 and comes back stamped as version 1.
        assertEquals(1, data.schemaVersion)
    }

    @Test
    fun unreadableProjectDecodesToNull() {
        // Truncated JSON yields null rather than an exception.
        assertNull(decodeProject("{\"walls\": [".encodeToByteArray()))
    }
}
