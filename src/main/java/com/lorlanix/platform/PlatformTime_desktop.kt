package com.lorlanix.platform

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Wall-clock epoch-milliseconds (JVM). */
fun currentEpochMillis(): Long = System.currentTimeMillis()

/**
 * SimpleDateFormat is not thread-safe, and this one instance is shared by every call, so each call
 * holds its lock.
 */
private val clockFmt = SimpleDateFormat("M/d/yy HH:mm:ss")

/** Local-time `M/d/yy HH:mm:ss` string. */
fun formatClockTime(epochMs: Long): String = synchronized(clockFmt) { clockFmt.format(Date(epochMs)) }

/** Local date for the PDF header, e.g. `Dec 18, 2026`. */
fun formatPdfDate(epochMs: Long): String = SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(epochMs))
