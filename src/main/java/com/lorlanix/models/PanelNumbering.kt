/*
 * Holds the current numbering style as Compose state, so readers recompose when it changes. The
 * saved choice is loaded once, when the object is first accessed, and each change made through set
 * is written back to preferences.
 */
package com.lorlanix.models

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorlanix.platform.AppPreferences

/** The app-wide panel-numbering style. Persisted across launches via
 *  [AppPreferences]. */
object PanelNumbering {
    private const val KEY = "display.panelNumbering"

    var style: PanelNumberStyle by mutableStateOf(
        runCatching {
            // An unrecognised stored name makes valueOf throw, and runCatching then falls back to
            // ROW_COLUMN.
            PanelNumberStyle.valueOf(AppPreferences.getString(KEY, PanelNumberStyle.ROW_COLUMN.name))
        }.getOrDefault(PanelNumberStyle.ROW_COLUMN)
    )
        private set

    fun set(s: PanelNumberStyle) {
        style = s
        AppPreferences.putString(KEY, s.name)
    }

    /**
     * Test-only style setter. Skips [AppPreferences] persistence.
     */
    fun setForTest(s: PanelNumberStyle) {
        style = s
    }
}
