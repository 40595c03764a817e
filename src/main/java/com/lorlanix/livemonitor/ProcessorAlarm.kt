package com.lorlanix.livemonitor

/** An alarm with its level and a human-readable message. */
data class ProcessorAlarm(val level: AlarmLevel, val message: String)
