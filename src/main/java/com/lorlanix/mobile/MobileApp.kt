/*
 * Drives the phone UI: MobileApp shows a welcome list of recent projects until the shared
 * inProject flag turns true, then ProjectScreen takes over, and its Close button turns the flag
 * back. The remembered state cells for errors, import candidates, the current ref and the loaded
 * hash are handed to the same open and save actions the desktop uses. ProjectScreen owns one live
 * monitor per store, polling while the screen is composed, and switches between four tabs or a
 * full-screen camera or settings view. Each tab reads the store's StateFlows through
 * collectAsState and sends edits back through store methods. The Summary tab keeps its breakout
 * choices in local copies handed to GenerateAction.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.lorlanix.gear.GearExportLists
import com.lorlanix.gear.rules.EmbeddedInventory
import com.lorlanix.livemonitor.BromptonApi
import com.lorlanix.livemonitor.HeliosDevice
import com.lorlanix.livemonitor.MobileLiveMonitorStore
import com.lorlanix.livemonitor.MonitorLogEntry
import com.lorlanix.livemonitor.ProcessorBrand
import com.lorlanix.livemonitor.ProcessorSnapshot
import com.lorlanix.livemonitor.monitorLogCsv
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProductLibrary
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SummaryBreakout
import com.lorlanix.persistence.applySnapshot
import com.lorlanix.persistence.buildSnapshot
import com.lorlanix.platform.formatClockTime
import com.lorlanix.ui.exports.buildSummaryGroups
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The phone UI's root: the welcome screen until a project is open, then the project with its
 * bottom tabs. [apkUpdater] is the Android host's updater; hosts without one pass null.
 */
@Composable
fun MobileApp(gateway: ProjectFileGateway = remember { DesktopProjectFileGateway() }, apkUpdater: ApkUpdater? = null) {
    // A single store is remembered for the whole app; new and opened projects load into it rather
    // than replacing it.
    val store = remember { ProjectStore() }
    val scope = rememberCoroutineScope()
    val inProject = remember { mutableStateOf(false) }
    val openError = remember { mutableStateOf<String?>(null) }
    val catalogExtras = remember { mutableStateOf<List<CatalogProduct>>(emptyList()) }
    val importCandidates = remember { mutableStateOf<List<CustomProduct>>(emptyList()) }
    val currentRef = remember { mutableStateOf<ProjectRef?>(null) }
    val loadedHash = remember { mutableStateOf<Int?>(null) }
    val externalUpdate = remember { mutableStateOf<ByteArray?>(null) }
    val introAnimatedIn = remember { mutableStateOf(true) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // The branch depends only on inProject: the open actions and "New project" set it
            // true, and Close in ProjectScreen sets it false.
            if (!inProject.value) {
                // The remembered list is dropped whenever the project branch is shown, so it is
                // read again on each return to the welcome screen and includes any file opened or
                // saved in between.
                val recents = remember(inProject.value) { gateway.loadRecents() }
                // One callback serves every recent row; each tap launches its own open in the
                // app's scope.
                val onOpenRecent: (ProjectRef) -> Unit = { ref ->
                    scope.launch {
                        OpenRecentProjectAction(
                            gateway, ref, openError, store, catalogExtras, importCandidates,
                            currentRef, loadedHash, externalUpdate, inProject,
                        )()
                    }
                }
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("LED projects", style = MaterialTheme.typography.headlineSmall)
                    Button(onClick = {
                        scope.launch {
                            OpenProjectAction(
                                gateway, openError, store, catalogExtras, importCandidates,
                                currentRef, loadedHash, externalUpdate, inProject,
                            )()
                        }
                    }) { Text("Open project…") }
                    // Resets the store first, then lets MobileInventoryLink act on the fresh
                    // project, then clears the ref and hash so nothing from a previously open file
                    // carries over; inProject is set last, once the store is ready.
                    OutlinedButton(onClick = {
                        store.newProject()
                        MobileInventoryLink.applyIfMissing(store)
                        setCurrentRef(currentRef, null)
                        setLoadedHash(loadedHash, null)
                        inProject.value = true
                    }) { Text("New project") }
                    // The open error stays visible on the welcome screen until an action replaces
                    // or clears it.
                    openError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (recents.isNotEmpty()) Text("Recent", style = MaterialTheme.typography.titleSmall)
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Rows are built by index; each row gets the whole list, its index, the
                        // shared open callback and the intro flag.
                        items(recents.size) { index -> WelcomeScreenItem(recents, index, onOpenRecent, introAnimatedIn) }
                    }
                }
            } else {
                ProjectScreen(store, gateway, apkUpdater, currentRef, loadedHash, importCandidates, inProject)
            }
        }
    }
}

@Composable
private fun ProjectScreen(
    store: ProjectStore,
    gateway: ProjectFileGateway,
    apkUpdater: ApkUpdater?,
    currentRef: MutableState<ProjectRef?>,
    loadedHash: MutableState<Int?>,
    importCandidates: MutableState<List<CustomProduct>>,
    inProject: MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    // The tab, renaming, settings and camera states are lost when ProjectScreen leaves the
    // composition, so reopening a project starts on Screens.
    var tab by remember { mutableStateOf(MobileTab.SCREENS) }
    val renaming = remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    var cameraOpen by remember { mutableStateOf(false) }
    val projectName by store.projectName.collectAsState()
    // One monitor per open project, so its log and polling outlive a switch away from the Live tab.
    val live = remember(store) { MobileLiveMonitorStore(scope, store) }
    // Polling starts once the monitor exists and stops when the effect is disposed, that is when
    // ProjectScreen leaves the composition or a new store gives a new monitor.
    DisposableEffect(live) {
        live.startPolling()
        onDispose { live.stopPolling() }
    }
    // The camera check comes after the effect above, so polling continues while the camera or
    // settings replace the screen; the camera wins if both flags are set.
    if (cameraOpen) {
        WiringCameraScreen(store, onClose = { cameraOpen = false })
        return
    }
    if (settingsOpen) {
        MobileSettingsSheet(store, gateway, apkUpdater, onDone = { settingsOpen = false })
        return
    }
    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (renaming.value) {
                    // Each keystroke goes straight into the store's project name; there is no
                    // separate draft to commit or cancel.
                    OutlinedTextField(projectName, { store.setProjectName(it) }, Modifier.weight(1f), singleLine = true)
                    TextButton(onClick = { setRenaming(renaming, false) }) { Text("Done") }
                } else {
                    // The handler is created once, with the renaming state and a callback that
                    // opens settings.
                    val tapHandler = remember { ProjectScreenTapHandler(renaming) { settingsOpen = true } }
                    Text(
                        projectName,
                        Modifier.weight(1f).pointerInput(Unit) { tapHandler(this) },
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                TextButton(onClick = { scope.launch { SaveProjectAction(store, gateway, currentRef, loadedHash)() } }) { Text("Save") }
                // Collected inline, so the enabled state follows the store's undo history.
                TextButton(onClick = { store.undo() }, enabled = store.canUndo.collectAsState().value) { Text("Undo") }
                // Close only leaves the project view; it does not save, and the store keeps its
                // content.
                TextButton(onClick = { inProject.value = false }) { Text("Close") }
            }
        },
        bottomBar = {
            NavigationBar {
                MobileTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = t == tab,
                        onClick = { tab = t },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Only the selected tab is composed, and state remembered inside a tab resets when the
            // user switches away.
            when (tab) {
                MobileTab.SCREENS -> ScreensTab(store, importCandidates, onCamera = { cameraOpen = true })
                MobileTab.GEAR -> GearTab(store)
                MobileTab.SUMMARY -> SummaryTab(store, gateway)
                MobileTab.MONITOR -> LiveTab(live, gateway)
            }
        }
    }
}

@Composable
private fun ScreensTab(store: ProjectStore, importCandidates: MutableState<List<CustomProduct>>, onCamera: () -> Unit) {
    val walls = store.walls.collectAsState()
    val screens = walls.value
    // These two ids say which kind of group dialog is open; when both are set, editingParent takes
    // precedence below.
    val editingParent = remember { mutableStateOf<UUID?>(null) }
    val editingGroup = remember { mutableStateOf<UUID?>(null) }
    // The screen whose edit dialog is open; null means no dialog.
    val editing = remember { mutableStateOf<ScreenWall?>(null) }
    // The snapshot library comes from MobileSnapshotStore, not from the project, so it is the same
    // whichever project is open.
    val snapshots by MobileSnapshotStore.snapshots.collectAsState()
    var renamingSnapshot by remember { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.padding(horizontal = 12.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { store.addWall() }) { Text("Add screen") }
                OutlinedButton(onClick = onCamera) { Text("Wiring camera") }
            }
            // The import banner shows only while candidates are waiting.
            if (importCandidates.value.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${importCandidates.value.size} new products in this project", Modifier.weight(1f))
                    // Adds every candidate to the product library and then empties the list, which
                    // hides the banner.
                    TextButton(onClick = { ProductLibrary.add(importCandidates.value); importCandidates.value = emptyList() }) { Text("Import") }
                }
            }
        }
        // Each item gets the wall list, the walls state and the three editing states, so it can
        // open either dialog itself.
        itemsIndexed(screens) { index, _ ->
            ScreensTabItemContent(screens, store, screens, walls, editingParent, editingGroup, editing, index)
        }
        item { Text("Library", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleSmall) }
        // Keyed by snapshot id, so a row's rename text stays with its snapshot when the list
        // changes around it.
        items(snapshots, key = { it.id }) { snap ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (renamingSnapshot == snap.id) {
                    // The draft name starts from the snapshot's current name and reaches the store
                    // only through Done.
                    var name by remember { mutableStateOf(snap.name) }
                    OutlinedTextField(name, { name = it }, Modifier.weight(1f), singleLine = true)
                    TextButton(onClick = { MobileSnapshotStore.rename(snap.id, name); renamingSnapshot = null }) { Text("Done") }
                } else {
                    // A snapshot with a blank name is listed under its displayLabel instead.
                    Text(snap.name.ifBlank { snap.displayLabel }, Modifier.weight(1f))
                    // Add puts the snapshot's content into the open project through the store's
                    // applySnapshot.
                    TextButton(onClick = { store.applySnapshot(snap) }) { Text("Add") }
                    TextButton(onClick = { renamingSnapshot = snap.id }) { Text("Rename") }
                    TextButton(onClick = { MobileSnapshotStore.delete(snap.id) }) { Text("Delete") }
                }
            }
        }
    }
    // The draft fields are keyed on the wall id, so opening another wall starts from that wall's
    // own values.
    editing.value?.let { wall ->
        var name by remember(wall.id) { mutableStateOf(wall.name) }
        var width by remember(wall.id) { mutableStateOf(wall.widthPanels.toString()) }
        var height by remember(wall.id) { mutableStateOf(wall.heightRows.toString()) }
        AlertDialog(
            onDismissRequest = { setEditingWall(editing, null) },
            title = { Text("Edit screen") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(width, { width = it }, label = { Text("Panels wide") }, singleLine = true)
                    OutlinedTextField(height, { height = it }, label = { Text("Rows high") }, singleLine = true)
                    // The snapshot takes the typed name but the wall as it is currently stored, so
                    // unconfirmed width and height edits are not part of it.
                    TextButton(onClick = {
                        MobileSnapshotStore.save(buildSnapshot(name, listOf(wall), GearExportLists.project(store, listOf(wall), null)))
                    }) { Text("Save to library") }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    store.updateWall(
                        wall.copy(
                            name = name,
                            widthPanels = width.toIntOrNull() ?: wall.widthPanels,
                            heightRows = height.toIntOrNull() ?: wall.heightRows,
                        ),
                    )
                    setEditingWall(editing, null)
                }) { Text("Done") }
            },
        )
    }
    // When both ids are set, the parent id is used.
    val groupId = editingParent.value ?: editingGroup.value
    if (groupId != null) {
        // A wall belongs to the group when either its subgroupID or its processorGroupID equals
        // the id.
        val members = walls.value.filter { it.subgroupID == groupId || it.processorGroupID == groupId }
        var name by remember(groupId) {
            // The draft starts from the first member's subgroupName when editing a parent and from
            // its groupName otherwise; it is empty when no wall matches.
            mutableStateOf(members.firstOrNull()?.let { if (editingParent.value != null) it.subgroupName else it.groupName } ?: "")
        }
        // Closing clears both ids, whichever one opened the dialog.
        val close = { editingParent.value = null; editingGroup.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Edit group") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                    members.forEach { w ->
                        TextButton(onClick = { close(); setEditingWall(editing, w) }) { Text(w.name.ifBlank { "Screen" }) }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    editingParent.value?.let { store.setSubgroupName(it, name) } ?: store.setGroupName(groupId, name)
                    close()
                }) { Text("Done") }
            },
        )
    }
}

@Composable
private fun GearTab(store: ProjectStore) {
    val walls by store.walls.collectAsState()
    val additions by store.manualAdditions.collectAsState()
    val overrides by store.gearOverrides.collectAsState()
    val inventory by store.embeddedInventory.collectAsState()
    // The revision is collected only to serve as a key, so the rows are rebuilt after any store
    // change that bumps it.
    val revision by store.revision.collectAsState()
    var adding by remember { mutableStateOf(false) }
    // The desktop tab's and the summary PDF's project list; an addition that kept its own line
    // can be removed.
    val rows = remember(walls, revision, additions, overrides, inventory) {
        // A project item whose manualAdditionID matches an addition becomes a removable Addition
        // row; any other item becomes a Calculated row carrying its override, looked up by the
        // item's key.
        GearExportLists.project(store, store.activeWalls, null).map { item ->
            additions.firstOrNull { it.id == item.manualAdditionID }?.let { GearRowModel.Addition(it, listOf(it), "", null, null) }
                ?: GearRowModel.Calculated(item, overrides[item.key], null)
        }
    }
    LazyColumn(Modifier.padding(horizontal = 12.dp)) {
        item { OutlinedButton(onClick = { adding = true }) { Text("Add gear") } }
        items(rows, key = { it.key }) { row ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(row.name)
                    Text(row.category.rawValue, style = MaterialTheme.typography.labelSmall)
                }
                // Quantity plus spares equals the total, for example "4 + 1 = 5".
                Text("${row.qty} + ${row.spare} = ${row.total}")
                // Only addition rows can be removed, by the id of their merged addition.
                if (row is GearRowModel.Addition) TextButton(onClick = { store.removeManualAddition(row.merged.id) }) { Text("✕") }
            }
        }
    }
    if (adding) {
        // Picks map each gear name to its count; they are remembered inside the dialog, so each
        // opening starts empty.
        val picks = remember { mutableStateMapOf<String, Int>() }
        // The embedded inventory is converted once for each inventory value.
        val inv = remember(inventory) { inventory?.toInventory() }
        // With an inventory the names are its item names, sorted; without one they are the
        // distinct names of the current rows.
        val names = remember(inv, rows) { inv?.items?.keys?.sorted() ?: rows.map { it.name }.distinct() }
        // Add turns each pick into a ManualAddition tagged with the inventory's display name, or
        // "project" when there is none; with no picks the store gets an empty list.
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text(inv?.displayName ?: "Add gear") },
            text = {
                LazyColumn {
                    items(names.size) { index ->
                        if (inv != null) AddFromInventoryItem(names, index, inv, picks) else GearPickRow(names[index], picks)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    store.addManualAdditions(picks.map { (name, qty) -> ManualAddition(clientID = inv?.displayName ?: "project", itemName = name, qty = qty) })
                    adding = false
                }) { Text("Add") }
            },
        )
    }
}

/** A gear name that can be picked, with its count. */
@Composable
private fun GearPickRow(name: String, picks: SnapshotStateMap<String, Int>) {
    // A name missing from picks is unpicked; a name present holds its count.
    val picked = picks[name]
    Row(Modifier.fillMaxWidth().clickable(onClick = GearPickToggle(picked, picks, name)), verticalAlignment = Alignment.CenterVertically) {
        Text(name, Modifier.weight(1f))
        if (picked != null) {
            TextButton(onClick = GearPickDecrement(picks, name, picked)) { Text("−") }
            Text(picked.toString())
            TextButton(onClick = GearPickIncrement(picks, name, picked)) { Text("+") }
        }
        // The switch is on exactly when the name has an entry in picks.
        Switch(checked = picked != null, onCheckedChange = GearPickSwitch(picks, name))
    }
}

@Composable
private fun SummaryTab(store: ProjectStore, gateway: ProjectFileGateway) {
    val scope = rememberCoroutineScope()
    val walls by store.walls.collectAsState()
    // Breakouts and assignments are copied from the store once, when the tab first composes; edits
    // here change only these copies, which are handed to GenerateAction.
    val breakouts = remember { mutableStateListOf<SummaryBreakout>().apply { addAll(store.summaryBreakouts.value) } }
    val assignments = remember { mutableStateMapOf<UUID, UUID?>().apply { putAll(store.summaryBreakoutAssignments.value) } }
    val newBreakoutName = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Both export flags are likewise local copies, taken from the store when the tab opens.
    val exportForBreakout = remember { mutableStateOf(store.summaryExportForBreakout.value) }
    val gearListByScreen = remember { mutableStateOf(store.summaryGearListByScreen.value) }
    val text = rememberTextMeasurer()
    // Shared PDFs go to the gateway as name and byte pairs; on the desktop gateway each one gets
    // its own save dialog.
    val onGenerate = GenerateAction(
        scope, working, error, store, breakouts, assignments, text,
        onShare = { pdfs -> gateway.sharePdfs(pdfs.map { it.fileName to it.bytes }) },
        onDismiss = {}, exportForBreakout, gearListByScreen,
    )
    Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CheckRow("Gear list by screen", gearListByScreen)
        CheckRow("One PDF per breakout", exportForBreakout)
        Text("Breakouts", style = MaterialTheme.typography.titleSmall)
        breakouts.forEach { Text(it.name) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(newBreakoutName.value, { newBreakoutName.value = it }, Modifier.weight(1f), singleLine = true)
            TextButton(onClick = AddBreakoutAction(breakouts, newBreakoutName)) { Text("Add") }
        }
        if (breakouts.isNotEmpty()) {
            // Empty groups are skipped. A group's breakout is stored under its first wall's id:
            // choosing breakout X for group [A, B] sets assignments[A.id] = X.id, and choosing "—"
            // stores null.
            buildSummaryGroups(walls).filter { it.isNotEmpty() }.forEach { group ->
                val lead = group.first().id
                SettingDropdown(
                    group.joinToString { it.name.ifBlank { "Screen" } },
                    listOf<SummaryBreakout?>(null) + breakouts,
                    breakouts.firstOrNull { it.id == assignments[lead] },
                    { it?.name ?: "—" },
                    { assignments[lead] = it?.id },
                )
            }
        }
        // The button is disabled while working is true, which keeps a second generation from
        // starting.
        Button(onClick = onGenerate, enabled = !working.value) { Text(if (working.value) "Generating…" else "Generate PDF") }
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun CheckRow(label: String, state: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(state.value, { state.value = it })
        Text(label)
    }
}

@Composable
private fun LiveTab(live: MobileLiveMonitorStore, gateway: ProjectFileGateway) {
    val processors by live.processors.collectAsState()
    val stacks by live.stacks.collectAsState()
    val log by live.log.collectAsState()
    val scanning by live.scanning.collectAsState()
    val scanProgress by live.scanProgress.collectAsState()
    val connected by live.connected.collectAsState()
    val notice by live.controlNotice.collectAsState()
    var ip by remember { mutableStateOf("") }
    // The IPs ticked for stacking live only in this tab.
    val selected = remember { mutableStateListOf<String>() }
    LazyColumn(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(ip, { ip = it }, Modifier.weight(1f), label = { Text("Processor IP") }, singleLine = true)
                // The field is cleared after every Add, whatever the monitor did with the address.
                TextButton(onClick = { live.addIp(ip); ip = "" }) { Text("Add") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One button both starts and cancels the scan, depending on the scanning flag.
                OutlinedButton(onClick = { if (scanning) live.cancelScan() else live.scan() }) { Text(if (scanning) "Stop scan" else "Scan") }
                Text("Live", Modifier.padding(start = 12.dp))
                Switch(connected, { live.setConnected(it) })
            }
            // The bar shows only during a scan and reads its progress from the monitor.
            if (scanning) LinearProgressIndicator(progress = { scanProgress }, Modifier.fillMaxWidth())
            // Tapping the notice clears it.
            notice?.let { Text(it, Modifier.clickable { live.clearControlNotice() }, color = MaterialTheme.colorScheme.tertiary) }
        }
        // Rows are keyed by IP, so a processor keeps its row when the list reorders.
        items(processors, key = { it.ip }) { p ->
            val snap = p.snapshot
            Column(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(p.ip in selected, { if (it) selected.add(p.ip) else selected.remove(p.ip) })
                    Column(Modifier.weight(1f)) {
                        // A processor with no snapshot yet is shown by its IP.
                        Text("${snap?.name ?: p.ip} · ${if (p.online) "online" else "offline"}")
                        Text(
                            listOfNotNull(p.ip, snap?.type, snap?.brightnessNits?.let { "${it.toInt()} ${snap.brightnessUnit}" }).joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    TextButton(onClick = { live.remove(p.ip) }) { Text("✕") }
                }
                // Controls appear only once a snapshot has been polled.
                if (snap != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ControlSwitch("Blackout", snap.blackout) { live.setBlackout(p.ip, it) }
                        ControlSwitch("Freeze", snap.freeze) { live.setFreeze(p.ip, it) }
                        ControlSwitch("Pattern", snap.testPattern) { live.setTestPattern(p.ip, it) }
                    }
                    ProcessorControls(live, p.ip, snap)
                }
            }
        }
        item {
            // Stacking needs at least two ticked processors, and the selection is cleared
            // afterwards.
            OutlinedButton(onClick = { live.createStack(selected.toList()); selected.clear() }, enabled = selected.size >= 2) { Text("Stack selected") }
        }
        items(stacks) { stack ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dropdown lists the stack's members, and its first member is shown as the
                // current leader.
                Box(Modifier.weight(1f)) { SettingDropdown(stack.joinToString(" + "), stack, stack.first(), { "Leader $it" }) { live.setStackLeader(it) } }
                // The stack is dissolved through its first member.
                TextButton(onClick = { live.dissolveStack(stack.first()) }) { Text("Unstack") }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Log", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                TextButton(onClick = { exportMonitorLog(gateway, log) }) { Text("Export CSV") }
                TextButton(onClick = { live.clearLog() }) { Text("Clear") }
            }
        }
        // Entries are shown in reverse of the log's order, without copying the list.
        items(log.asReversed()) { e ->
            Text("${formatClockTime(e.epochMs)} · ${e.name} · ${e.level} · ${e.message}${if (e.cleared) " (cleared)" else ""}", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Hands the monitor log to [gateway] as a CSV file, each row with its clock time. */
internal fun exportMonitorLog(gateway: ProjectFileGateway, log: List<MonitorLogEntry>) =
    gateway.shareFile("monitor-log.csv", monitorLogCsv(log, ::formatClockTime).encodeToByteArray(), "text/csv")

/** A row's set controls, each calling the store; gain, preset and network bit depth are Brompton only, as in the store. */
@Composable
private fun ProcessorControls(live: MobileLiveMonitorStore, ip: String, snap: ProcessorSnapshot) {
    // Typed values are truncated to whole numbers: 1200.9 sends 1200.
    SetField("Brightness (${snap.brightnessUnit})", snap.brightnessNits) { live.setBrightness(ip, it.toInt()) }
    SetField("Colour temperature (K)", snap.colorTemperatureK) { live.setColorTemperature(ip, it.toInt()) }
    SetField("Gamma", snap.gamma) { live.setGamma(ip, it) }
    // Pattern types come from the Helios raw data when the snapshot has it, otherwise from
    // Brompton's list, as key-to-name pairs.
    val types = snap.heliosRaw?.let { raw -> HeliosDevice(raw).testPatternTypes.associate { it.key to it.name } } ?: BromptonApi.testPatternTypes.toMap()
    // An unset pattern type is passed as ""; labels fall back to the key itself, or to "—" for a
    // blank key.
    SettingDropdown("Pattern type", types.keys.toList(), snap.testPatternType ?: "", { types[it] ?: it.ifBlank { "—" } }) { live.setTestPatternType(ip, it) }
    // Everything below is reached only for Brompton processors.
    if (snap.brand != ProcessorBrand.BROMPTON) return
    var channel by remember { mutableStateOf("intensity") }
    SettingDropdown("Gain channel", listOf("intensity", "red", "green", "blue"), channel, { it }) { channel = it }
    // Any channel other than red, green or blue reads the intensity gain.
    val gain = when (channel) { "red" -> snap.gainRed; "green" -> snap.gainGreen; "blue" -> snap.gainBlue; else -> snap.gainIntensity }
    SetField("Gain ($channel)", gain) { live.setGain(ip, channel, it.toInt()) }
    // The preset field shows the polled preset number, and its button says "Recall" instead of
    // "Set".
    SetField("Preset", snap.presetNumber?.toDouble(), "Recall") { live.recallPreset(ip, it.toInt()) }
    // A chosen bit depth is only held here; it is sent after the user confirms it in the dialog
    // below.
    var bits by remember { mutableStateOf<Int?>(null) }
    // An unknown current depth is passed as 0 and shown as "—".
    SettingDropdown("Network bit depth", listOf(8, 10, 12), snap.networkBitDepth ?: 0, { if (it == 0) "—" else "$it-bit" }) { bits = it }
    bits?.let { b ->
        val impact = remember(b) { live.bitDepthImpact(ip, b) }
        AlertDialog(
            onDismissRequest = { bits = null },
            title = { Text("Network bit depth $b-bit") },
            text = {
                Column {
                    if (impact.isEmpty()) Text("No screen of this project runs on $ip")
                    impact.forEach { Text("${it.screenName}: ${it.processorsNow} processors now, ${it.processorsAtNewDepth} at $b-bit") }
                }
            },
            confirmButton = { TextButton(onClick = { live.setNetworkBitDepth(ip, b); bits = null }) { Text("Set") } },
            dismissButton = { TextButton(onClick = { bits = null }) { Text("Cancel") } },
        )
    }
}

/** A number field starting at the polled [current] value, with a button that hands the typed number to [onSet]. */
@Composable
private fun SetField(label: String, current: Double?, action: String = "Set", onSet: (Double) -> Unit) {
    // Whole numbers lose their ".0": 2.0 shows "2", 2.25 shows "2.25", and null shows an empty
    // field.
    val shown = current?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: ""
    // Keyed on the shown value, so a new polled value replaces whatever the user had typed.
    var text by remember(shown) { mutableStateOf(shown) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text(label) }, singleLine = true)
        // Text that does not parse as a number is ignored.
        TextButton(onClick = { text.toDoubleOrNull()?.let(onSet) }) { Text(action) }
    }
}

@Composable
private fun ControlSwitch(label: String, on: Boolean?, onChange: (Boolean) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelSmall)
    // A null state is shown as off.
    Switch(on == true, onChange, Modifier.padding(end = 6.dp))
}

/** Settings: panel numbering, the inventory folder link, Y-cable power and, with an updater, updates. */
@Composable
private fun MobileSettingsSheet(store: ProjectStore, gateway: ProjectFileGateway, apkUpdater: ApkUpdater?, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // The link, status, matches and default are read from MobileInventoryLink only when the sheet
    // opens, then kept in step by the actions below.
    val linkedFolder = remember { mutableStateOf(MobileInventoryLink.folder) }
    val inventoryStatus = remember { mutableStateOf<String?>(null) }
    val matched = remember { mutableStateOf(MobileInventoryLink.cached) }
    val matchDefaultProject = remember { mutableStateOf<String?>(MobileInventoryLink.defaultInventory?.id) }
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Settings", style = MaterialTheme.typography.titleLarge)
        ComposableSingletonsMobileSettingsSheet.panelNumberStyleDropdown(this)
        // The update switch appears only when the host supplies an updater.
        if (apkUpdater != null) ComposableSingletonsMobileSettingsSheet.autoUpdateSwitch(this)
        Text("Inventory", style = MaterialTheme.typography.titleSmall)
        Text(linkedFolder.value?.displayName ?: "No folder linked", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Linking and refreshing share the busy flag, so neither can start while the other is
            // running.
            OutlinedButton(enabled = !busy.value, onClick = {
                scope.launch { linkInventoryAction(gateway, busy, linkedFolder, inventoryStatus, matched, matchDefaultProject) }
            }) { Text("Link folder") }
            if (linkedFolder.value != null) {
                OutlinedButton(enabled = !busy.value, onClick = {
                    scope.launch { refreshInventoryAction(gateway, busy, inventoryStatus, matched, matchDefaultProject) }
                }, content = ComposableSingletonsMobileSettingsSheet.refreshLabel)
                // Unlinking also clears the local matches and default, so the list below empties
                // at once.
                OutlinedButton(onClick = {
                    MobileInventoryLink.unlink()
                    linkedFolder.value = null
                    matched.value = emptyList()
                    matchDefaultProject.value = null
                }, content = ComposableSingletonsMobileSettingsSheet.unlinkLabel)
            }
        }
        inventoryStatus.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // A row is checked when its id equals the default's id; tapping either the row or its
        // checkbox chooses it.
        matched.value.forEach { inv -> InventoryRow(inv, inv.id == matchDefaultProject.value) { chooseInventory(store, inv, matchDefaultProject) } }
        Text("Y-cable power", style = MaterialTheme.typography.titleSmall)
        // One button turns on Y-cable power for every screen in the open project.
        OutlinedButton(onClick = { store.enableYCablePowerForAllScreens() }, content = ComposableSingletonsMobileSettingsSheet.enableForAllScreensLabel)
        Button(onClick = onDone, content = ComposableSingletonsMobileSettingsSheet.doneLabel)
    }
}

@Composable
private fun InventoryRow(inv: EmbeddedInventory, isDefault: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(isDefault, { onClick() })
        Text(inv.displayName)
    }
}

/** Makes [inv] the default for new projects and the current project's inventory. */
private fun chooseInventory(store: ProjectStore, inv: EmbeddedInventory, matchDefaultProject: MutableState<String?>) {
    // The default is saved first, the open project's inventory is then set, and last the local
    // state is updated so the checkboxes move to the new choice.
    MobileInventoryLink.setDefault(inv.id)
    store.setEmbeddedInventory(inv)
    matchDefaultProject.value = inv.id
}
