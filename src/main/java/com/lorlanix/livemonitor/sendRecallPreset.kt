package com.lorlanix.livemonitor

/** Recall preset [number] via `activePreset`. */
suspend fun sendRecallPreset(ip: String, number: Int) {
    // The preset number is sent as its decimal string form.
    BromptonClient.setValue(ip, BromptonApi.Path.activePreset, number.toString())
}
