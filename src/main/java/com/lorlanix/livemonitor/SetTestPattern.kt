package com.lorlanix.livemonitor

/** Switch the test pattern on or off, using the API's bool encoding. */
internal suspend fun sendTestPattern(ip: String, on: Boolean) {
    // The on/off flag goes through BromptonApi.boolValue rather than Boolean.toString.
    BromptonClient.setValue(ip, BromptonApi.Path.testPattern, BromptonApi.boolValue(on))
}
