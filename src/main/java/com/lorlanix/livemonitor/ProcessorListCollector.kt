/*
 * Syncs the store's processor list to each emitted list of IPs, in the emitted order.
 */
package com.lorlanix.livemonitor

import kotlinx.coroutines.flow.FlowCollector

private class ProcessorListCollector(private val store: MobileLiveMonitorStore) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        val current = store._processors.value.associateBy { it.ip }
        // IPs already listed keep their existing entry; new IPs get a fresh MobileProc.
        store._processors.value = value.map { ip -> current[ip] ?: MobileProc(ip) }
    }
}
