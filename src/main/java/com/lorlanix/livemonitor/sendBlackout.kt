package com.lorlanix.livemonitor

/** Write the blackout state to [ip]. */
suspend fun sendBlackout(ip: String, on: Boolean) {
    // The flag goes through BromptonApi.boolValue rather than a plain string.
    BromptonClient.setValue(ip, BromptonApi.Path.blackout, BromptonApi.boolValue(on))
}
