/*
 * Runs MobileLiveMonitorStore end to end against ProcessorStandIn servers on loopback addresses,
 * talking both the Brompton and Helios dialects. The store is built on a ProjectStore, so adding
 * and removing IPs shows up in liveMonitorIps. Brightness, colour temperature and gain are written
 * through the store, then read back both straight from the processor and from the store's polled
 * snapshots. Faults raised and cleared on a processor, and a processor going offline, have to
 * appear in the store's log and in the CSV built from it. Every check on asynchronous state goes
 * through `until`, because polling runs on the test's own scope; that scope is cancelled in
 * `finally`.
 */
package com.lorlanix.livemonitor

import com.lorlanix.models.ProjectStore
import com.lorlanix.stubs.ProcessorStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/** Drives the store against stand-in processors on loopback addresses (port 80, so run as root). */
class MobileLiveMonitorStoreTest {

    /** Re-checks [check] every 100 ms for at most 10 s. */
    private suspend fun until(what: String, check: suspend () -> Boolean) {
        // The check runs before each delay, so a condition that already holds returns at once.
        repeat(100) { if (check()) return; delay(100) }
        fail("timed out waiting for $what")
    }

    @Test
    fun storeAddsPollsControlsAndLogsStandInProcessors() = runBlocking {
        val bromptonIp = "127.0.0.2"
        val heliosIp = "127.0.0.3"
        val brompton = ProcessorStandIn.start(bromptonIp, 80)
        // The extra "helios" argument starts the Helios dialect; without it the server answers as
        // Brompton, as the brand checks below expect.
        val helios = ProcessorStandIn.start(heliosIp, 80, "helios")
        // SupervisorJob keeps one failed child from cancelling the store's other coroutines.
        // Cancelling the scope in `finally` stops polling before the servers are stopped.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val project = ProjectStore()
            val store = MobileLiveMonitorStore(scope, project)
            // Reads the latest processors list on every call, so each `until` check sees fresh
            // poll results.
            fun proc(ip: String) = store.processors.value.firstOrNull { it.ip == ip }

            store.addIp(" $bromptonIp ")
            store.addIp(heliosIp)
            // The padded address is stored trimmed, and IPs keep the order they were added in.
            assertEquals(listOf(bromptonIp, heliosIp), project.liveMonitorIps.value)
            store.startPolling()
            until("both online") { proc(bromptonIp)?.online == true && proc(heliosIp)?.online == true }
            assertEquals(ProcessorBrand.BROMPTON, proc(bromptonIp)?.snapshot?.brand)
            assertEquals("Stand-in S8", proc(bromptonIp)?.snapshot?.name)
            assertEquals(ProcessorBrand.HELIOS, proc(heliosIp)?.snapshot?.brand)

            // A Brompton write lands on the processor and a later poll reads it back.
            store.setBrightness(bromptonIp, 640)
            // BromptonClient.fetch reads the processor directly, which confirms the write itself
            // landed and not just the store's copy.
            until("brightness on the processor") { BromptonClient.fetch(bromptonIp)?.brightnessNits == 640.0 }
            until("brightness polled") { proc(bromptonIp)?.snapshot?.brightnessNits == 640.0 }

            // A Helios setting goes out as a PATCH; the refresh after it reads the new value.
            store.setColorTemperature(heliosIp, 5600)
            until("cct read back") { proc(heliosIp)?.snapshot?.colorTemperatureK == 5600.0 }
            val raw = proc(heliosIp)?.snapshot?.heliosRaw
            // The raw Helios JSON holds an integer 5600 at the cct path, while the snapshot
            // exposes it as 5600.0.
            assertEquals(JsonPrimitive(5600), HeliosDevice(raw!!).at(HeliosApi.Path.cct))
            // A successful control leaves no notice for the user.
            assertNull(store.controlNotice.value)

            // A fan fault is logged when raised and when cleared.
            val fan = listOf("api", "system", "fan", "fpga", "status")
            // The fault is written straight to the processor, bypassing the store, so only polling
            // can bring it into the log.
            assertTrue(BromptonClient.setValue(bromptonIp, fan, "stopped"))
            until("fault logged") { store.log.value.any { it.message == "FPGA fan: stopped" && !it.cleared } }
            assertTrue(BromptonClient.setValue(bromptonIp, fan, "ok"))
            until("clear logged") { store.log.value.any { it.message == "FPGA fan: stopped" && it.cleared } }

            // The scan's probe finds the stand-ins, in either dialect, and nothing where none runs.
            assertEquals(ProcessorBrand.BROMPTON, probeProcessor(bromptonIp).second?.brand)
            assertEquals(ProcessorBrand.HELIOS, probeProcessor(heliosIp).second?.brand)
            assertNull(probeProcessor("127.0.0.4").second)

            // A stopped processor goes offline, keeps its last values and is logged.
            brompton.stop()
            until("offline logged") { store.log.value.any { it.ip == bromptonIp && it.message == "Processor went offline / unreachable" } }
            assertEquals(false, proc(bromptonIp)?.online)
            assertEquals(640.0, proc(bromptonIp)?.snapshot?.brightnessNits)
            // The last log entry for this IP is the offline event, and the CSV check below expects
            // it to be the last row overall.
            val offline = store.log.value.last { it.ip == bromptonIp }
            assertEquals(AlarmLevel.CRITICAL, offline.level)
            assertEquals("Processor went offline / unreachable", offline.message)

            // The lambda formats each time value, so every row starts with "t" followed by the raw
            // timestamp.
            val csv = monitorLogCsv(store.log.value) { "t$it" }
            assertTrue(csv.startsWith("Time,Processor,IP,Severity,Event,Message\r\n"))
            // A fault row carries the entry's level and the event Fault. The clear row is Info
            // with the event Cleared, and both rows name the processor by its polled name.
            assertTrue(csv.contains(",Stand-in S8,$bromptonIp,Critical,Fault,FPGA fan: stopped\r\n"))
            assertTrue(csv.contains(",Stand-in S8,$bromptonIp,Info,Cleared,FPGA fan: stopped\r\n"))
            assertTrue(csv.endsWith(",Stand-in S8,$bromptonIp,Critical,Fault,Processor went offline / unreachable\r\n"))

            store.remove(heliosIp)
            assertEquals(listOf(bromptonIp), project.liveMonitorIps.value)
        } finally {
            scope.cancel()
            brompton.stop()
            helios.stop()
        }
    }

    @Test
    fun gainGoesToItsChannelOnTheProcessor() = runBlocking {
        val ip = "127.0.0.2"
        val standIn = ProcessorStandIn.start(ip, 80)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // No polling is started here, so the gain write does not depend on a snapshot.
            MobileLiveMonitorStore(scope, ProjectStore()).setGain(ip, "red", 90)
            until("red gain on the processor") { BromptonClient.fetch(ip)?.gainRed == 90.0 }
            // Only the red channel changes; green, blue and intensity stay at 100.
            assertEquals(listOf(100.0, 100.0, 100.0), BromptonClient.fetch(ip)!!.run { listOf(gainGreen, gainBlue, gainIntensity) })
        } finally {
            scope.cancel()
            standIn.stop()
        }
    }

    @Test
    fun scanFindsAStandInOnTheConfiguredNetwork() = runBlocking {
        val ip = "127.0.0.5"
        val standIn = ProcessorStandIn.start(ip, 80)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The store reads this property to choose the network it scans. The property is cleared in
        // `finally` so other tests are unaffected.
        System.setProperty("liveMonitor.scanNetwork", "127.0.0")
        try {
            val store = MobileLiveMonitorStore(scope, ProjectStore())
            store.scan()
            // scanning is also false before a scan starts, so progress above zero is what marks
            // the scan as finished rather than not yet begun.
            until("scan finished") { !store.scanning.value && store.scanProgress.value > 0f }
            // The scan adds the processor it finds, and it is the only processor listed.
            assertEquals(listOf(ip), store.processors.value.map { it.ip })
        } finally {
            System.clearProperty("liveMonitor.scanNetwork")
            scope.cancel()
            standIn.stop()
        }
    }
}
