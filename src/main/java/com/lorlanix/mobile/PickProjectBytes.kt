package com.lorlanix.mobile

/**
 * Lets the user pick a file and returns its bytes.
 */
suspend fun pickProjectBytes(gateway: ProjectFileGateway): ByteArray? = gateway.pickFileBytes()
