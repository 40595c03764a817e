/*
 * Copies each emitted list of stacks into the store, writing only when it differs from the current
 * value.
 */
package com.lorlanix.livemonitor

import kotlinx.coroutines.flow.FlowCollector

private class StackListCollector(private val store: MobileLiveMonitorStore) : FlowCollector<List<List<String>>> {
    override suspend fun emit(value: List<List<String>>) {
        if (value != store._stacks.value) store._stacks.value = value
    }
}
