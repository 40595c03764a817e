/*
 * Keeps settings in the per-user Preferences node and moves strings over 8,000 characters into one
 * file per key under the home directory. getString checks the file first, so an existing file
 * hides the Preferences entry, and putString clears whichever store it did not write.
 */
package com.lorlanix.platform

import java.io.File
import java.util.prefs.Preferences

/**
 * 对 java.util.prefs.Preferences 的轻量封装。
 * 字符串值超过 8000 字符时改存到 ~/.lorlanix/prefs/<key>.val 文件。
 */
object AppPreferences {
    private val prefs = Preferences.userRoot().node("com/lorlanix/app")
    private const val MAX_PREFS_VALUE = 8_000

    private val overflowDir: File by lazy {
        File(System.getProperty("user.home"), ".lorlanix/prefs")
            .also { runCatching { it.mkdirs() } }
    }

    /**
     * Characters other than letters, digits, _, . and - become _, so "a/b" and "a:b" both map to
     * "a_b.val".
     */
    private fun overflowFile(key: String): File =
        File(overflowDir, key.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".val")

    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        prefs.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        runCatching { prefs.putBoolean(key, value) }
    }

    fun getString(key: String, default: String): String {
        val f = overflowFile(key)
        if (f.exists()) return runCatching { f.readText() }.getOrDefault(default)
        return runCatching { prefs.get(key, default) }.getOrDefault(default)
    }

    fun putString(key: String, value: String) {
        val f = overflowFile(key)
        if (value.length > MAX_PREFS_VALUE) {
            // The Preferences copy is removed only after the file write succeeds, so a failed
            // write leaves the old value readable.
            runCatching { f.writeText(value) }
                .onSuccess { runCatching { prefs.remove(key) } }
        } else {
            runCatching { prefs.put(key, value) }
            if (f.exists()) runCatching { f.delete() }
        }
    }
}
