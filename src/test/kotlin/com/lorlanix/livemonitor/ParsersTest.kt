/*
 * Checks the pure parsers and formatters behind the live monitor. BromptonApi.parse accepts a
 * reply with or without an "api" wrapper and turns numbers, fan states and loop states into a
 * snapshot with alarms. parseCableLoop and brokenRunPorts map a broken cable loop to the XD ports
 * it touches. HeliosApi.parse takes alerts as they are given. monitorLogCsv and exportMonitorLog
 * write the log as CRLF CSV, and the export hands the file to a gateway's shareFile.
 */
package com.lorlanix.livemonitor

import com.lorlanix.mobile.OpenedProjectFile
import com.lorlanix.mobile.ProjectFileGateway
import com.lorlanix.mobile.ProjectRef
import com.lorlanix.mobile.exportMonitorLog
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import com.lorlanix.platform.formatClockTime
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ParsersTest {

    @Test
    fun bromptonReplyMayBeWrappedOrBareAndMustLookLikeAProcessor() {
        assertEquals("S4", BromptonApi.parse("""{"api":{"system":{"processor-name":"S4"}}}""")?.name)
        assertEquals("S4", BromptonApi.parse("""{"system":{"processor-name":"S4"}}""")?.name)
        // Valid JSON without a processor name is not accepted as a processor reply, and neither
        // are an array or non-JSON text.
        assertNull(BromptonApi.parse("""{"api":{"project":{"name":"x"}}}"""))
        assertNull(BromptonApi.parse("[1]"))
        assertNull(BromptonApi.parse("<html>"))
    }

    @Test
    fun bromptonNumbersMayComeAsStrings() {
        // Quoted numbers parse like plain ones; the unparseable "n/a" for the FPGA temperature
        // produces no alarm.
        val snap = BromptonApi.parse(
            """{"output":{"global-colour":{"brightness":"450"}},
               "devices":{"statistics":{"online-count":"10","associated-count":12}},
               "system":{"temperature":{"cpu":"84.9","fpga":"n/a"}}}""",
        )!!
        assertEquals(450.0, snap.brightnessNits)
        assertEquals(10, snap.onlinePanels)
        assertEquals(
            listOf(ProcessorAlarm(AlarmLevel.CRITICAL, "2 panels offline"), ProcessorAlarm(AlarmLevel.WARNING, "Warm 84\u00b0C")),
            snap.alarms,
        )
    }

    @Test
    fun bromptonFanStatusesThatReadAsFaultsBecomeCriticalAlarms() {
        val snap = BromptonApi.parse(
            """{"system":{"fan":{"case":{"one":{"status":"Stopped"},"two":{"status":"ok"}},"fpga":{"status":"ERROR 3"}}}}""",
        )!!
        // Only the "ok" status is left out. The case fan keyed "one" is reported as Case fan 1,
        // and each fault shows its raw status text.
        assertEquals(listOf("Case fan 1: Stopped", "FPGA fan: ERROR 3"), snap.fanFaults)
        assertEquals(listOf(AlarmLevel.CRITICAL, AlarmLevel.CRITICAL), snap.alarms.map { it.level })
    }

    @Test
    fun loopStatesMarkBrokenRedundancyAndTheFailedLinksPorts() {
        fun snap(loop1: String, loop2: String) = BromptonApi.parse(
            """{"output":{"network":{"cable-redundancy":{"loops":{"1":{"state":"$loop1"},"2":{"state":"$loop2"}}}}}}""",
        )!!
        val ok = snap("A1-B1 loop-found", "C1-D1 loop-found")
        assertFalse(ok.cableRedundancyBroken)
        assertEquals(emptySet(), brokenRunPorts(0, ok))

        val wrong = snap("A1-B1 loop-found, a2-B3 incorrect-loop-found", "C4 no-loop-found")
        assertTrue(wrong.cableRedundancyBroken)
        // The flag is true for a loop-found link and false for an incorrect one; the lowercase
        // "a2" is kept as written.
        assertEquals(listOf(CableLink("A1", "B1", true), CableLink("a2", "B3", false)), parseCableLoop(wrong.loop1State))
        // With index 1, the incorrect a2-B3 link marks sections A and B at ports 2 and 3, and "C4
        // no-loop-found" marks C and D at port 4. The good A1-B1 link adds nothing.
        assertEquals(
            setOf(
                XDPortID(1, XDSection.A, 2), XDPortID(1, XDSection.B, 2), XDPortID(1, XDSection.B, 3), XDPortID(1, XDSection.A, 3),
                XDPortID(1, XDSection.C, 4), XDPortID(1, XDSection.D, 4),
            ),
            brokenRunPorts(1, wrong),
        )
        // An error state with no links still counts as broken redundancy, even though it yields no
        // links.
        assertTrue(snap("one-to-many-error", "").cableRedundancyBroken)
        assertEquals(emptyList(), parseCableLoop("one-to-many-error"))
    }

    @Test
    fun heliosAlertsReplaceTheDerivedAlarmsAndNumbersMayBeStrings() {
        // Alert severity 3 maps to Critical, "4" as a string maps to Warning, and a missing
        // severity gives Info. An empty brief falls back to the alert key (E12). Redundancy mode
        // "backup" sets enabled and state "active" sets active.
        val snap = HeliosApi.parse(
            """{"dev":{"display":{"brightness":"72","blackout":true,"redundancy":{"mode":"backup","state":"active"}}},
               "sys":{"alerts":{"E12":{"severity":3,"brief":""},"T1":{"severity":"4","brief":"Warm tile"},"N":{"brief":"Note"}}}}""",
        )!!
        assertEquals(ProcessorBrand.HELIOS, snap.brand)
        assertEquals(72.0, snap.brightnessNits)
        assertEquals(true, snap.redundancyEnabled)
        assertEquals(true, snap.redundancyActive)
        assertEquals(
            listOf(
                ProcessorAlarm(AlarmLevel.CRITICAL, "E12"),
                ProcessorAlarm(AlarmLevel.WARNING, "Warm tile"),
                ProcessorAlarm(AlarmLevel.INFO, "Note"),
            ),
            snap.alarms,
        )
        // A reply without the Helios sections is rejected.
        assertNull(HeliosApi.parse("""{"api":{}}"""))
    }

    @Test
    fun csvQuotesCellsThatNeedIt() {
        // The processor name holds quotes and a comma and the message holds a newline. Both cells
        // are quoted with inner quotes doubled, and the newline stays inside the quotes.
        val entry = MonitorLogEntry(5, "10.0.0.9", "Stage \"L\", left", AlarmLevel.WARNING, "line1\nline2", cleared = false)
        assertEquals(
            "Time,Processor,IP,Severity,Event,Message\r\n5,\"Stage \"\"L\"\", left\",10.0.0.9,Warning,Fault,\"line1\nline2\"\r\n",
            monitorLogCsv(listOf(entry)) { it.toString() },
        )
    }

    @Test
    fun exportCsvHandsEveryLogEntryWithItsTimeToTheGateway() {
        // Records what exportMonitorLog passes to shareFile, so its name, text and MIME type can
        // be checked.
        var shared: Triple<String, String, String>? = null
        val gateway = object : ProjectFileGateway {
            override fun loadRecents() = emptyList<ProjectRef>()
            override fun addRecent(ref: ProjectRef) = Unit
            override suspend fun openProject(): OpenedProjectFile? = null
            override suspend fun openRecent(ref: ProjectRef): OpenedProjectFile? = null
            override suspend fun createProject(suggestedName: String, bytes: ByteArray): ProjectRef? = null
            override suspend fun saveProject(ref: ProjectRef, bytes: ByteArray) = false
            override fun shareFile(fileName: String, bytes: ByteArray, mimeType: String) { shared = Triple(fileName, bytes.decodeToString(), mimeType) }
        }
        // The second entry is 60 000 ms (one minute) later, and the expected times come from the
        // same formatClockTime the export uses.
        val t = 1_700_000_000_000L
        exportMonitorLog(gateway, listOf(
            MonitorLogEntry(t, "127.0.0.2", "S8", AlarmLevel.CRITICAL, "FPGA fan: stopped", cleared = false),
            MonitorLogEntry(t + 60_000, "127.0.0.2", "S8", AlarmLevel.INFO, "FPGA fan: stopped", cleared = true),
        ))
        val (name, text, mime) = shared!!
        assertTrue(name.endsWith(".csv"))
        assertEquals("text/csv", mime)
        // The final CRLF leaves an empty last element after the split.
        assertEquals(
            listOf(
                "Time,Processor,IP,Severity,Event,Message",
                "${formatClockTime(t)},S8,127.0.0.2,Critical,Fault,FPGA fan: stopped",
                "${formatClockTime(t + 60_000)},S8,127.0.0.2,Info,Cleared,FPGA fan: stopped",
                "",
            ),
            text.split("\r\n"),
        )
    }
}
