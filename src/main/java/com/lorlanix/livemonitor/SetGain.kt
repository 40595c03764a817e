package com.lorlanix.livemonitor

/** Set a gain value by exact state path. */
internal suspend fun sendGain(ip: String, path: List<String>, value: Int) {
    // The value is sent as its decimal string, for example 150 becomes "150".
    BromptonClient.setValue(ip, path, value.toString())
}
