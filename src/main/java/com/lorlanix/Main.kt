/*
 * Runs the desktop editor as one window around a single ProjectStore, and lays out a toolbar, a
 * tab row with mode buttons, and the selected tab's content. The open and save buttons build
 * action objects from a shared set of remembered state cells (error text, catalog extras, import
 * candidates, current file ref, loaded hash, external update, in-project flag) and run them in the
 * composition's coroutine scope, so every action reads and writes the same cells. The chosen mode
 * is read from AppPreferences once and written back on each change.
 */
package com.lorlanix

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.lorlanix.mobile.DesktopProjectFileGateway
import com.lorlanix.mobile.OpenProjectAction
import com.lorlanix.mobile.OpenRecentProjectAction
import com.lorlanix.mobile.ProjectRef
import com.lorlanix.mobile.SaveProjectAction
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import com.lorlanix.platform.AppPreferences
import com.lorlanix.ui.GearListTab
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import com.lorlanix.ui.screen.ScreenEditorTab
import com.lorlanix.ui.summary.SummaryTab
import com.lorlanix.ui.wiring.WiringTab
import kotlinx.coroutines.launch

/**
 * The store is remembered at application level, so the window title and the App inside it observe
 * the same instance.
 */
fun main() = application {
    val store = remember { ProjectStore() }
    val name by store.projectName.collectAsState()
    val dirty by store.isDirtyState.collectAsState()
    // The title follows the store's flows: a project named "Stage" with unsaved changes shows
    // "Stage •", and "Stage" once it is clean.
    Window(onCloseRequest = ::exitApplication, title = if (dirty) "$name •" else name) { App(store) }
}

@Composable
fun App(store: ProjectStore = remember { ProjectStore() }) {
    val gateway = remember { DesktopProjectFileGateway() }
    val scope = rememberCoroutineScope()
    // Each cell is passed as a MutableState object rather than as a value, so the open and save
    // actions can write results back into this composition.
    val openError = remember { mutableStateOf<String?>(null) }
    val catalogExtras = remember { mutableStateOf<List<CatalogProduct>>(emptyList()) }
    val importCandidates = remember { mutableStateOf<List<CustomProduct>>(emptyList()) }
    val currentRef = remember { mutableStateOf<ProjectRef?>(null) }
    val loadedHash = remember { mutableStateOf<Int?>(null) }
    val externalUpdate = remember { mutableStateOf<ByteArray?>(null) }
    val inProject = remember { mutableStateOf(false) }
    val canUndo by store.canUndo.collectAsState()
    var recentsOpen by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(NavTab.SCREEN_EDITOR) }
    // The mode is read from preferences under MODE_KEY only on first composition; after that it
    // lives in this state and is persisted by the mode buttons below.
    var mode by remember { mutableStateOf(AppMode.fromString(AppPreferences.getString(MODE_KEY, ""))) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Besides resetting the store, New clears the file ref and the loaded hash, so
                    // neither the previous file's location nor its hash carries over to the fresh
                    // project.
                    TextButton({ store.newProject(); currentRef.value = null; loadedHash.value = null }) { Text("New") }
                    TextButton({
                        // The action is built and then invoked as a suspend call; the scope comes
                        // from rememberCoroutineScope, so the coroutine is cancelled if App leaves
                        // the composition.
                        scope.launch {
                            OpenProjectAction(gateway, openError, store, catalogExtras, importCandidates, currentRef, loadedHash, externalUpdate, inProject)()
                        }
                    }) { Text("Open") }
                    Box {
                        TextButton({ recentsOpen = true }) { Text("Open Recent") }
                        DropdownMenu(recentsOpen, { recentsOpen = false }) {
                            // Recents are read from the gateway each time the menu content
                            // composes, so a file added to the recents since the last opening
                            // shows up.
                            gateway.loadRecents().forEach { ref ->
                                DropdownMenuItem(text = { Text(ref.displayName) }, onClick = {
                                    recentsOpen = false
                                    scope.launch {
                                        // The menu is closed before the open is launched, so it
                                        // does not stay up while the file is read.
                                        OpenRecentProjectAction(gateway, ref, openError, store, catalogExtras, importCandidates, currentRef, loadedHash, externalUpdate, inProject)()
                                    }
                                })
                            }
                        }
                    }
                    TextButton({ scope.launch { SaveProjectAction(store, gateway, currentRef, loadedHash)() } }) { Text("Save") }
                    // The button's enabled state follows the store's canUndo flow and updates as
                    // soon as the undo history changes.
                    TextButton({ store.undo() }, enabled = canUndo) { Text("Undo") }
                    // The error line appears only while openError holds text.
                    openError.value?.let { Text(it, Modifier.padding(8.dp), color = Color.Red) }
                }
                Row {
                    // selectedTabIndex uses the enum ordinal; this matches because the tabs are
                    // emitted in NavTab.entries order.
                    TabRow(selectedTabIndex = tab.ordinal, modifier = Modifier.weight(1f)) {
                        NavTab.entries.forEach { t ->
                            Tab(selected = t == tab, onClick = { tab = t }, text = { Text("${t.icon} ${t.label}") })
                        }
                    }
                    // The button for the current mode is disabled; a click both switches the mode
                    // and saves its name under MODE_KEY.
                    AppMode.entries.forEach { m ->
                        TextButton(onClick = { mode = m; AppPreferences.putString(MODE_KEY, m.name) }, enabled = m != mode) { Text(m.name) }
                    }
                }
                // weight(1f) gives the tab content whatever height the toolbar and tab row leave
                // over.
                Box(Modifier.weight(1f)) {
                    when (tab) {
                        // Only the screen editor gets the mode, as a flag that is true in producer
                        // mode.
                        NavTab.SCREEN_EDITOR -> ScreenEditorTab(store, producerMode = mode == AppMode.PRODUCER, modifier = Modifier.fillMaxSize())
                        NavTab.WIRING -> WiringTab(store, Modifier.fillMaxSize())
                        NavTab.GEAR_LIST -> GearListTab(store, Modifier.fillMaxSize())
                        NavTab.SUMMARY -> SummaryTab(store, gateway, Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
}

/**
 * Preference key shared by the initial read and by the mode buttons' writes.
 */
private const val MODE_KEY = "appMode"
