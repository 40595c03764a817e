package com.lorlanix.mobile

actual class RereadProjectFile actual constructor(
    private val gateway: ProjectFileGateway,
    private val ref: ProjectRef,
) {
    /**
     * Returns null when the gateway cannot read the file again.
     */
    actual suspend operator fun invoke(): ByteArray? = gateway.reread(ref)
}
