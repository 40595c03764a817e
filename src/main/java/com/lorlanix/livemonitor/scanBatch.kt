/*
 * Probes every IP in a batch concurrently and returns the results in batch order.
 */
package com.lorlanix.livemonitor

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun scanBatch(batch: List<String>): List<Pair<String, ProcessorSnapshot?>> =
    coroutineScope { batch.map { ip -> async { probeProcessor(ip) } }.awaitAll() }
