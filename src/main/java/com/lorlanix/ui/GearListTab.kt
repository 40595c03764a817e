package com.lorlanix.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlanix.gear.GearAssembler
import com.lorlanix.gear.GearExportLists
import com.lorlanix.models.GearItem
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.screenUnitKey
import com.lorlanix.models.screenUnits
import com.lorlanix.ui.summary.screenUnitLabel

/**
 * The desktop Gear List tab: the project gear list grouped by category, or one list per screen
 * unit plus a project-wide list once the project has per-screen gear. Setting a line's count or
 * spare stores an override (a per-screen one in a unit's list); a name and quantity add a manual
 * addition, which its line can remove.
 */
@Composable
fun GearListTab(store: ProjectStore, modifier: Modifier = Modifier) {
    val walls by store.walls.collectAsState()
    val revision by store.revision.collectAsState()
    val additions by store.manualAdditions.collectAsState()
    val overrides by store.gearOverrides.collectAsState()
    val perScreenOverrides by store.perScreenOverrides.collectAsState()
    val sections = remember(walls, revision, additions, overrides, perScreenOverrides) { gearListSections(store, walls) }
    var addName by remember { mutableStateOf("") }
    var addQty by remember { mutableStateOf("1") }
    LazyColumn(modifier.padding(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(addName, { addName = it }, Modifier.width(280.dp), label = { Text("Item") }, singleLine = true)
                OutlinedTextField(addQty, { addQty = it }, Modifier.width(90.dp).padding(horizontal = 8.dp), label = { Text("Qty") }, singleLine = true)
                Button({
                    store.addManualAdditions(listOf(ManualAddition(clientID = "project", itemName = addName.trim(), qty = addQty.toInt())))
                    addName = ""
                }, enabled = addName.isNotBlank() && addQty.toIntOrNull() != null) { Text("Add") }
            }
        }
        for ((section, unitKey) in sections) {
            if (section.title.isNotEmpty()) item { Text(section.title, Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleLarge) }
            for ((category, lines) in section.items.groupBy { it.category }) {
                item { Text(category.rawValue, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall) }
                items(lines) { line ->
                    // Overrides go by the line's key, which stays the calculated name when the rules rename it.
                    val ov = if (unitKey == null) overrides[line.key] else perScreenOverrides[unitKey]?.get(line.key)
                    val onClear = if (ov?.calculated == null && ov?.spare == null) null
                        else if (unitKey == null) { { store.clearGearOverride(line.key) } }
                        else { { store.clearPerScreenOverride(unitKey, line.key) } }
                    GearListLine(line, onRemove = line.manualAdditionID?.let { id -> { store.removeManualAddition(id) } }, onClear = onClear) { calc, spare ->
                        if (unitKey == null) store.setGearOverride(line.key, calc, spare)
                        else store.setPerScreenOverride(unitKey, line.key, calc, spare)
                    }
                }
            }
        }
    }
}

/**
 * The tab's sections: the project list the summary PDF prints, or one list per screen unit plus a
 * project-wide list once the project has per-screen gear. Unit sections carry their unit key for
 * per-screen overrides; the project list has none. No stock lookup is passed, as for the PDF: the
 * project's embedded inventory reaches both lists through [ProjectStore.gearRulesInput].
 */
internal fun gearListSections(store: ProjectStore, walls: List<ScreenWall>): List<Pair<GearExportLists.Section, String?>> =
    if (!GearAssembler.hasPerScreenGear(store.perScreenOverrides.value, store.manualAdditions.value)) {
        listOf(GearExportLists.Section("", GearExportLists.project(store, store.activeWalls, null)) to null)
    } else {
        val keys = screenUnits(store.activeWalls).associate { screenUnitLabel(it, walls) to screenUnitKey(it) }
        GearExportLists.perScreen(store, store.activeWalls, null, walls).map { it to keys[it.title] }
    }

/** One gear line: name, calculated, spare and total; a calculated line sets its override and,
 *  when it has one, clears it; a manual addition can be removed. */
@Composable
private fun GearListLine(item: GearItem, onRemove: (() -> Unit)?, onClear: (() -> Unit)?, onSet: (Int?, Int?) -> Unit) {
    var calc by remember(item) { mutableStateOf(item.calculated.toString()) }
    var spare by remember(item) { mutableStateOf(item.spare.toString()) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(item.name, Modifier.weight(1f))
        if (onRemove != null) {
            Text("${item.calculated} + ${item.spare}")
            Spacer(Modifier.width(16.dp))
            Text("= ${item.total}", Modifier.width(70.dp))
            TextButton(onRemove) { Text("Remove") }
        } else {
            OutlinedTextField(calc, { calc = it }, Modifier.width(90.dp), label = { Text("Calc") }, singleLine = true)
            OutlinedTextField(spare, { spare = it }, Modifier.width(90.dp).padding(start = 8.dp), label = { Text("Spare") }, singleLine = true)
            Text("= ${item.total}", Modifier.width(70.dp).padding(start = 8.dp))
            // Only a changed count is set, so the other stays as calculated.
            TextButton({ onSet(calc.toIntOrNull()?.takeIf { it != item.calculated }, spare.toIntOrNull()?.takeIf { it != item.spare }) }) { Text("Set") }
            if (onClear != null) TextButton(onClear) { Text("Clear") }
        }
    }
}
