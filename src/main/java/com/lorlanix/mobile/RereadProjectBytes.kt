/*
 * Fetches a known project's current bytes again through the gateway.
 */
package com.lorlanix.mobile

suspend fun rereadProjectBytes(gateway: ProjectFileGateway, ref: ProjectRef): ByteArray? = gateway.reread(ref)
