/*
 * fromString accepts only the exact, case-sensitive enum name; any other text, empty included,
 * yields ENGINEER.
 */
package com.lorlanix.ui.nav

import kotlin.test.Test
import kotlin.test.assertEquals

class AppModeTest {
    @Test
    fun savedModeIsReadExactlyAndFallsBackToEngineer() {
        assertEquals(AppMode.PRODUCER, AppMode.fromString("PRODUCER"))
        assertEquals(AppMode.ENGINEER, AppMode.fromString("producer"))
        assertEquals(AppMode.ENGINEER, AppMode.fromString(""))
    }
}
