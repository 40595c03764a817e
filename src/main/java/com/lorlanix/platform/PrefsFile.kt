/*
 * Keeps the preferences JSON text in one file under the user's home directory; a failed read
 * yields null and a failed write is silently dropped.
 */
package com.lorlanix.platform

import java.io.File

/** Persistence for preferences encoded to a JSON string, at `~/.lorlanix/prefs.json`. */
object PrefsFile {
    /**
     * The getter rebuilds the path and creates the directory on each access.
     */
    private val file: File
        get() {
            val dir = File(System.getProperty("user.home"), ".lorlanix")
            dir.mkdirs()
            return File(dir, "prefs.json")
        }

    fun read(): String? {
        return try {
            file.takeIf { it.exists() }?.readText()
        } catch (t: Throwable) {
            null
        }
    }

    fun write(text: String) {
        try {
            file.writeText(text)
        } catch (_: Throwable) {
            // ignore
        }
    }
}
