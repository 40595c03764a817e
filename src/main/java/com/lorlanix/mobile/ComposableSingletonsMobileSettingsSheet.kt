/*
 * Holds reusable composable lambdas for a mobile settings sheet: an automatic-update switch
 * persisted through AppPreferences, a panel number style dropdown backed by PanelNumbering, and
 * fixed text labels. Each is a JvmField property on a singleton object, so callers get the same
 * lambda instance each time.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lorlanix.models.PanelNumberStyle
import com.lorlanix.models.PanelNumbering
import com.lorlanix.platform.AppPreferences

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
object ComposableSingletonsMobileSettingsSheet {
    /**
     * The preference is read only once, when the state is first remembered, defaulting to false. A
     * later change made elsewhere is not shown until this leaves composition. Toggling updates the
     * local state and writes the preference immediately. The text column's weight of 1 takes the
     * spare width, which keeps the switch at the row's end.
     */
    @JvmField
    val autoUpdateSwitch: @Composable (ColumnScope.() -> Unit) =
        { var auto by remember { mutableStateOf(AppPreferences.getBoolean("update.automatic", false)) }; Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        ) { Column(Modifier.weight(1f)) { Text("Download updates automatically", style = MaterialTheme.typography.bodyMedium); Text("New versions download in the background, then you tap Install. Android always asks before installing.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }; Switch(auto, { auto = it; AppPreferences.putBoolean("update.automatic", it) }) } }

    /**
     * Lists every PanelNumberStyle entry, shows each as its label followed by its example in
     * parentheses, and passes the chosen entry to PanelNumbering.set.
     */
    @JvmField
    val panelNumberStyleDropdown: @Composable (ColumnScope.() -> Unit) =
        { SettingDropdown(
        "Panel number style",
        PanelNumberStyle.entries.toList(),
        PanelNumbering.style,
        { "${it.label}  (${it.example})" },
        { PanelNumbering.set(it) },
        ) }

    /**
     * These labels take a RowScope receiver, so they can only be placed inside Row-scoped content.
     */
    @JvmField
    val unlinkLabel: @Composable (RowScope.() -> Unit) =
        { Text("Unlink") }

    @JvmField
    val refreshLabel: @Composable (RowScope.() -> Unit) =
        { Text("Refresh") }

    @JvmField
    val enableForAllScreensLabel: @Composable (RowScope.() -> Unit) =
        { Text("Enable for all screens") }

    @JvmField
    val doneLabel: @Composable (RowScope.() -> Unit) =
        { Text("Done") }
}
