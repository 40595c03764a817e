package com.lorlanix.livemonitor

/** Write the display gamma (e.g. 2.4). The result of the write is ignored. */
internal suspend fun sendGamma(ip: String, gamma: Double) {
    // Uses Double.toString, so 2.4 is sent as "2.4" and 2.0 as "2.0".
    BromptonClient.setValue(ip, BromptonApi.Path.gamma, gamma.toString())
}
