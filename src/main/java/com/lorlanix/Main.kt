package com.lorlanix

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "LED Wall Planner") { App() }
}

@Composable
fun App() {
    var tab by remember { mutableStateOf(NavTab.SCREEN_EDITOR) }
    var mode by remember { mutableStateOf(AppMode.ENGINEER) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column {
                Row {
                    TabRow(selectedTabIndex = tab.ordinal, modifier = Modifier.weight(1f)) {
                        NavTab.entries.forEach { t ->
                            Tab(selected = t == tab, onClick = { tab = t }, text = { Text("${t.icon} ${t.label}") })
                        }
                    }
                    AppMode.entries.forEach { m ->
                        TextButton(onClick = { mode = m }, enabled = m != mode) { Text(m.name) }
                    }
                }
                Box(Modifier.weight(1f)) {
                    when (tab) {
                        NavTab.SCREEN_EDITOR -> {}
                        NavTab.WIRING -> {}
                        NavTab.GEAR_LIST -> {}
                        NavTab.SUMMARY -> {}
                    }
                }
            }
        }
    }
}
