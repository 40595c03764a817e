package com.lorlanix.livemonitor

/** Write the processor's **Brightness** (nits) via the Brompton client. */
suspend fun sendBrightness(ip: String, nits: Int) {
    // Nits go out as a decimal string, with no range check here.
    BromptonClient.setValue(ip, BromptonApi.Path.brightness, nits.toString())
}
