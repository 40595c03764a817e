package com.lorlanix.platform

import java.text.SimpleDateFormat
import java.util.Date

/** Wall-clock epoch-milliseconds (JVM). */
actual fun currentEpochMillis(): Long = System.currentTimeMillis()

/**
 * SimpleDateFormat is not thread-safe, and this one instance is shared by every call.
 */
private val clockFmt = SimpleDateFormat("M/d/yy HH:mm:ss")

/** Local-time `M/d/yy HH:mm:ss` string. */
actual fun formatClockTime(epochMs: Long): String = clockFmt.format(Date(epochMs))
