/*
 * Compose building blocks for the mobile screens: a card for one screen wall, and a labelled
 * setting whose value is picked from a drop-down. Both pass every user action back through
 * callbacks and change no project data themselves.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

/** One screen of the Screens tab: its name and size, with edit and, where given, move actions. */
@Composable
internal fun ScreenCard(
    screen: ScreenWall,
    allWalls: List<ScreenWall>,
    store: ProjectStore,
    onEdit: () -> Unit,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
) {
    // The whole card calls onEdit, the same as its Edit button.
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onEdit)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank name is shown as "Screen".
                Text(screen.name.ifBlank { "Screen" }, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${screen.widthPanels} × ${screen.heightRows} · ${screen.product.displayName}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A null move callback hides its button, so the caller decides which directions each
            // card can move.
            if (onMoveUp != null) TextButton(onClick = onMoveUp) { Text("↑") }
            if (onMoveDown != null) TextButton(onClick = onMoveDown) { Text("↓") }
            TextButton(onClick = onEdit) { Text("Edit") }
        }
    }
}

/** A labelled setting whose value is chosen from [options] in a drop-down menu. */
@Composable
internal fun <T> SettingDropdown(
    label: String,
    options: List<T>,
    selected: T,
    optionLabel: (T) -> String,
    onSelect: (T) -> Unit,
) {
    // Only the open or closed state lives here; the chosen value comes from the caller through
    // selected.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The Box anchors the menu to the button that opens it.
        Box {
            TextButton(onClick = { open = true }) { Text(optionLabel(selected)) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Picking an option reports it and closes the menu; the button label changes only
                // when the caller passes a new selected value.
                options.forEach { option ->
                    DropdownMenuItem(text = { Text(optionLabel(option)) }, onClick = { onSelect(option); open = false })
                }
            }
        }
    }
}
