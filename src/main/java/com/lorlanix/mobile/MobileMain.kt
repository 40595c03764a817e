package com.lorlanix.mobile

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

/** Desktop host of the phone UI: a phone-sized window showing [MobileApp]. */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "LED Wall Planner", state = rememberWindowState(width = 400.dp, height = 820.dp)) {
        MobileApp()
    }
}
