package com.lorlanix.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.luminance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun watchSystemDarkMode(onChange: (isDark: Boolean) -> Unit) {
    // Only implemented on macOS via `defaults read`
    if (System.getProperty("os.name")?.contains("Mac", ignoreCase = true) != true) return
    // A null start makes the first successful read always report, so callers get an initial value.
    var last: Boolean? = null
    while (true) {
        // The delay runs before the first read, so the first report arrives about two seconds
        // after start.
        delay(2000)
        val dark = withContext(Dispatchers.IO) { readDark() }
        if (dark != last) {
            last = dark
            onChange(dark)
        }
    }
}

private fun readDark(): Boolean {
    return try {
        val proc = ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle").start()
        val out = proc.inputStream.bufferedReader().readLine()?.trim()
        // A missing key or any failure reads as light mode.
        out.equals("Dark", ignoreCase = true)
    } catch (_: Exception) { false }
}

/** True when the current Material theme is a light one, read from its background's luminance. */
@Composable
fun isLightTheme(): Boolean = MaterialTheme.colorScheme.background.luminance() > 0.5f
