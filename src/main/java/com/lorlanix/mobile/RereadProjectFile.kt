/*
 * Rereads the bytes of one fixed project reference through the gateway, passing back null
 * unchanged.
 */
package com.lorlanix.mobile

class RereadProjectFile(
    private val gateway: ProjectFileGateway,
    private val ref: ProjectRef,
) {
    suspend operator fun invoke(): ByteArray? = gateway.reread(ref)
}
