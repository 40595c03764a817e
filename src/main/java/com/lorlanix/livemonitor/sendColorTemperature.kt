package com.lorlanix.livemonitor

/** Write the processor's **Colour Temperature** (Kelvin) via the Brompton client. */
suspend fun sendColorTemperature(ip: String, kelvin: Int) {
    // Kelvin goes out as a decimal string, with no range check here.
    BromptonClient.setValue(ip, BromptonApi.Path.colorTemperature, kelvin.toString())
}
