package com.lorlanix.livemonitor

/** Set the test pattern type by exact state path. */
internal suspend fun sendTestPatternType(ip: String, type: String) {
    // The type string is sent unchanged, with no check against known types.
    BromptonClient.setValue(ip, BromptonApi.Path.testPatternType, type)
}
