package com.lorlanix.livemonitor

/** Write the **Freeze** state to [ip] via the Brompton client. */
suspend fun sendFreeze(ip: String, on: Boolean) {
    // Uses the same boolValue encoding as blackout.
    BromptonClient.setValue(ip, BromptonApi.Path.freeze, BromptonApi.boolValue(on))
}
