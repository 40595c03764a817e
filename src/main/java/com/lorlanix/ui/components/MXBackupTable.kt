/*
 * Renders an editable list of backup pairs and never changes the list it is given: every add, edit
 * or remove builds a new list and passes it to onChange, so the caller must feed that list back in
 * as pairs before the screen updates. Each row holds two PortPicker dropdowns offering ports
 * 1..portCount and a remove control. Each picker keeps only its own open/closed flag. An add
 * control appears while there are fewer pairs than ports.
 */
package com.lorlanix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.models.MXBackupPair

/**
 * Editable list of backup pairings: { backup port ↔ primary port }.
 *
 * Add/remove pills with two port pickers per row.
 */
@Composable
fun MXBackupTable(
    pairs: List<MXBackupPair>,
    portCount: Int,
    onChange: (List<MXBackupPair>) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Custom backup pairings",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // This hint appears below the header, not instead of it, and the add control below can
        // still show when the list is empty.
        if (pairs.isEmpty()) {
            Text(
                "No backups yet, add a pairing to mirror a primary port.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.tertiary
            )
        }
        // Rows are addressed by index, so each callback copies the current pairs snapshot and
        // replaces or removes the element at idx.
        pairs.forEachIndexed { idx, pair ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Picking here replaces only backupPort of row idx through copy, leaving its
                // primaryPort as it was; the Primary picker below does the reverse.
                PortPicker(
                    label = "Backup",
                    value = pair.backupPort,
                    portCount = portCount,
                    onPick = { newB ->
                        val list = pairs.toMutableList()
                        list[idx] = pair.copy(backupPort = newB); onChange(list)
                    }
                )
                Text("backs up", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                PortPicker(
                    label = "Primary",
                    value = pair.primaryPort,
                    portCount = portCount,
                    onPick = { newP ->
                        val list = pairs.toMutableList()
                        list[idx] = pair.copy(primaryPort = newP); onChange(list)
                    }
                )
                // The weighted spacer takes the leftover width and pushes the remove control to
                // the row's right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    "✕",
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable {
                            // Removing by index shifts every later row up by one; the copy keeps
                            // the caller's list untouched.
                            val list = pairs.toMutableList()
                            list.removeAt(idx); onChange(list)
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // With portCount 0 or less this condition is false, so the add control is never shown.
        if (pairs.size < portCount) {
            Text(
                "+ Add backup pairing",
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable {
                        // Picks the lowest port not yet used as a backup, e.g. portCount 4 with
                        // backups {1, 3} yields 2; if every port from 1 to portCount is already a
                        // backup, it falls back to portCount.
                        val nextBackup = (1..portCount).firstOrNull { it !in pairs.map { p -> p.backupPort } } ?: portCount
                        // A new pair always starts with primary port 1, whatever backup port was
                        // chosen.
                        onChange(pairs + MXBackupPair(backupPort = nextBackup, primaryPort = 1))
                    }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

@Composable
private fun PortPicker(label: String, value: Int, portCount: Int, onPick: (Int) -> Unit) {
    // The open flag is remembered per picker in the composition, so opening one dropdown does not
    // open any other.
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
                .clickable { open = true }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("$label $value", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
            Text("▾", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.tertiary)
        }
        // The height cap of 280dp keeps a long port list inside a bounded, scrollable menu.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.heightIn(max = 280.dp)) {
            // Offers ports 1 through portCount inclusive; a choice reports the port through onPick
            // first and then closes the menu.
            for (p in 1..portCount) {
                DropdownMenuItem(
                    text = { Text("Port $p") },
                    onClick = { onPick(p); open = false }
                )
            }
        }
    }
}
