package com.lorlanix.livemonitor

import com.lorlanix.models.ProjectStore
import com.lorlanix.platform.currentEpochMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Live monitoring and control of processors: polling, network scan, stacking
 * and control. Pause/resume gates polling; the IP list is persisted in the project.
 */
class MobileLiveMonitorStore(
    private val scope: CoroutineScope,
    private val project: ProjectStore,
) {
    /**
     * Ordered list of monitored processors. Every update replaces the whole list, so collectors
     * always receive a new value, and persist() writes the IPs in this same order.
     */
    internal val _processors = MutableStateFlow<List<MobileProc>>(emptyList())
    val processors: StateFlow<List<MobileProc>> = _processors.asStateFlow()

    /**
     * Handle of the running polling loop. Null or inactive means polling is stopped; startPolling
     * checks it so that only one loop runs at a time.
     */
    private var pollJob: Job? = null

    /** Rolling per-device event log. */
    private val _log = MutableStateFlow<List<MonitorLogEntry>>(emptyList())
    val log: StateFlow<List<MonitorLogEntry>> = _log.asStateFlow()

    /**
     * The last non-INFO alarm messages seen for each IP. Each refresh compares against them, so
     * only alarms that were newly raised or newly cleared are logged.
     */
    private val lastAlarms = HashMap<String, Set<String>>()

    /**
     * Last known reachability for each IP. A transition entry is written only once a previous
     * value exists, so the first refresh of an IP logs no online or offline change.
     */
    private val lastReachable = HashMap<String, Boolean>()
    /**
     * Maximum number of log entries kept; every append trims the oldest entries with takeLast.
     */
    private val logCap = 1000

    fun clearLog() { _log.value = emptyList() }

    /**
     * Called after every refresh with the new snapshot, which is null when both clients failed,
     * and with the name to use when no snapshot is available.
     */
    private fun recordLog(ip: String, snap: ProcessorSnapshot?, prevName: String) {
        val name = snap?.name ?: prevName
        val reachable = snap != null
        // put returns the previous value, so this one call both reads and records reachability.
        val prevReach = lastReachable.put(ip, reachable)
        if (prevReach != null && prevReach != reachable) {
            val e = if (reachable) MonitorLogEntry(currentEpochMillis(), ip, name, AlarmLevel.INFO, "Processor came online", cleared = true)
                    else MonitorLogEntry(currentEpochMillis(), ip, name, AlarmLevel.CRITICAL, "Processor went offline / unreachable", false)
            _log.update { (it + e).takeLast(logCap) }
        }
        // An unreachable processor keeps its stored alarm set, so alarms present before it went
        // offline are not reported as cleared.
        if (snap == null) return
        // INFO-level alarms are left out, so they never appear as raised or cleared.
        val cur = snap.alarms.filter { it.level != AlarmLevel.INFO }
        val curMsgs = cur.map { it.message }.toSet()
        // Example: prev {A, B} and current {B, C} produce a raised entry for C at its own level
        // and an INFO cleared entry for A; B logs nothing.
        val prev = lastAlarms.put(ip, curMsgs) ?: emptySet()
        val entries = buildList {
            cur.filter { it.message !in prev }.forEach { add(MonitorLogEntry(currentEpochMillis(), ip, name, it.level, it.message, false)) }
            (prev - curMsgs).forEach { add(MonitorLogEntry(currentEpochMillis(), ip, name, AlarmLevel.INFO, it, cleared = true)) }
        }
        if (entries.isNotEmpty()) _log.update { (it + entries).takeLast(logCap) }
    }
    /**
     * Only the IPs are written, in list order; snapshots and online flags are not stored in the
     * project.
     */
    private fun persist() = project.setLiveMonitorIps(_processors.value.map { it.ip })

    /**
     * The collector below keeps the existing entry, with its snapshot and online flag, for each IP
     * that stays. It creates fresh entries for new IPs and follows the project's order.
     */
    init {
        // Seeds the list synchronously, so processors holds the saved IPs as soon as the store is
        // constructed.
        _processors.value = project.liveMonitorIps.value.map { MobileProc(ip = it) }
        // Re-populate if the project's IP list changes later.
        scope.launch { project.liveMonitorIps.collect { ips ->
            _processors.value = ips.map { ip -> _processors.value.find { it.ip == ip } ?: MobileProc(ip = ip) }
        } }
    }

    fun addIp(ip: String) {
        val clean = ip.trim()
        // Blank input and duplicates are ignored; duplicates are matched exactly on the trimmed
        // string.
        if (clean.isEmpty() || _processors.value.any { it.ip == clean }) return
        _processors.value = _processors.value + MobileProc(ip = clean)
        persist()
        // Fetches the new processor immediately instead of waiting for the next polling pass.
        scope.launch { refreshOne(clean) }
    }

    fun remove(ip: String) {
        _processors.value = _processors.value.filterNot { it.ip == ip }
        // Removes the IP from every stack and drops any stack left with fewer than two members, so
        // each stack keeps at least two IPs.
        _stacks.value = _stacks.value.map { it - ip }.filter { it.size >= 2 }
        // Both lists are written back, so the project holds the IP in neither.
        persistStacks(); persist()
    }

    // --- Stacking (project-scoped) ---------------------------------------

    internal val _stacks = MutableStateFlow<List<List<String>>>(project.liveMonitorStacks.value)
    /**
     * Each stack is an ordered IP list; setStackLeader treats the first element as the leader.
     */
    val stacks: StateFlow<List<List<String>>> = _stacks.asStateFlow()

    init {
        // Mirrors later project changes into the local flow; local edits go back through
        // persistStacks.
        scope.launch { project.liveMonitorStacks.collect { _stacks.value = it } }
    }

    private fun persistStacks() = project.setLiveMonitorStacks(_stacks.value)

    fun createStack(ips: List<String>) {
        val clean = ips.distinct().filter { it.isNotBlank() }
        if (clean.size < 2) return
        // An IP belongs to at most one stack. Example: stacks [[a,b],[c,d,e]] and
        // createStack([b,c]) give [[d,e],[b,c]], because [a] falls under two members and is
        // dropped, and the new stack is appended last.
        _stacks.value = _stacks.value.map { s -> s - clean.toSet() }.filter { it.size >= 2 } + listOf(clean)
        persistStacks()
    }
    /**
     * Drops every stack that contains the IP.
     */
    fun dissolveStack(ip: String) { _stacks.value = _stacks.value.filterNot { ip in it }; persistStacks() }
    fun setStackLeader(ip: String) {
        // Moves the IP to the front of its stack and keeps the others in order; stacks without it
        // are unchanged.
        _stacks.value = _stacks.value.map { s -> if (ip in s) listOf(ip) + (s - ip) else s }
        persistStacks()
    }

    // --- Scanning --------------------------------------------------------

    private val _scanning = MutableStateFlow(false); val scanning: StateFlow<Boolean> = _scanning.asStateFlow()
    private val _scanProgress = MutableStateFlow(0f); val scanProgress: StateFlow<Float> = _scanProgress.asStateFlow()
    /**
     * Only clears the flag. The scan loop checks it before each batch, and a batch already in
     * flight still completes.
     */
    fun cancelScan() { _scanning.value = false }
    /** The snapshot of a processor answering at [ip] in either dialect, or null. */
    private suspend fun detect(ip: String): ProcessorSnapshot? = probeProcessor(ip).second
    /**
     * Probes hosts 1..254 on each known /24 prefix plus the configured one, and adds every
     * responder as an online processor.
     */
    fun scan() {
        // A second call while a scan is running does nothing.
        if (_scanning.value) return
        // Polling is stopped for the scan; the finally block restarts it if the store is still
        // connected.
        pollJob?.cancel()
        scope.launch {
            _scanning.value = true; _scanProgress.value = 0f
            try {
                // The default network is a setting (JVM property liveMonitor.scanNetwork), so runs
                // and tests can point the scan at this machine.
                val bases = (_processors.value.map { it.ip.substringBeforeLast('.') } + listOf(System.getProperty("liveMonitor.scanNetwork", "192.168.0")))
                    .distinct().filter { it.count { c -> c == '.' } == 2 }
                val targets = bases.flatMap { b -> (1..254).map { "$b.$it" } }.filter { ip -> _processors.value.none { it.ip == ip } }
                // coerceAtLeast(1) prevents a division by zero in the progress value when there
                // are no targets.
                val total = targets.size.coerceAtLeast(1); var done = 0
                // Up to 24 probes run concurrently in each batch.
                for (batch in targets.chunked(24)) {
                    // After cancellation, the remaining batches are skipped without probing, and
                    // progress stops advancing.
                    if (!_scanning.value) continue
                    // coroutineScope waits for the whole batch. If a probe throws, the exception
                    // leaves the loop and finally still resets the scanning state.
                    val results = coroutineScope { batch.map { ip -> async { ip to detect(ip) } }.awaitAll() }
                    // The known-IP check is repeated because the list may have changed while the
                    // batch ran, for example through addIp or a project update.
                    for ((ip, snap) in results) if (snap != null && _processors.value.none { it.ip == ip }) {
                        _processors.value = _processors.value + MobileProc(ip = ip, snapshot = snap, online = true)
                        // Each discovery is persisted immediately, so it is kept even if the scan
                        // stops early.
                        persist()
                    }
                    // Progress is the fraction of targets probed so far, in the range 0..1.
                    done += batch.size; _scanProgress.value = done.toFloat() / total
                }
            } finally { _scanning.value = false; if (_connected.value) startPolling() }
        }
    }

    // --- Pause/resume polling -------------------------------------------

    private val _connected = MutableStateFlow(true)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()
    fun setConnected(on: Boolean) { _connected.value = on; if (on) startPolling() else stopPolling() }
    fun startPolling() {
        // Does nothing while paused or while a loop is already active.
        if (!_connected.value || pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                // The IP list is captured at the start of each pass and the IPs are refreshed one
                // after another. A pass therefore takes all fetches combined plus the one-second
                // delay.
                for (ip in _processors.value.map { it.ip }) refreshOne(ip)
                delay(1000L)
            }
        }
    }
    /**
     * Clearing the handle lets a later startPolling launch a new loop.
     */
    fun stopPolling() { pollJob?.cancel(); pollJob = null }

    /**
     * Brand from the last snapshot; null if the IP is unknown or has never answered.
     */
    private fun brandOf(ip: String): ProcessorBrand? = _processors.value.find { it.ip == ip }?.snapshot?.brand

    internal suspend fun refreshOne(ip: String) {
        // The client for the last known brand is tried first, and an unknown brand starts with
        // Brompton. Each client falls back to the other.
        val snap = when (brandOf(ip)) {
            ProcessorBrand.HELIOS -> HeliosNetClient.fetch(ip) ?: BromptonClient.fetch(ip)
            else -> BromptonClient.fetch(ip) ?: HeliosNetClient.fetch(ip)
        }
        // Captured before the list changes, so an offline processor is logged under its last known
        // name, or under its IP if it never answered.
        val prevName = _processors.value.find { it.ip == ip }?.snapshot?.name ?: ip
        // On failure the previous snapshot is kept so the row still shows its last values; only
        // the online flag drops to false.
        _processors.value = _processors.value.map { if (it.ip == ip) it.copy(snapshot = snap ?: it.snapshot, online = snap != null) else it }
        recordLog(ip, snap, prevName)
    }
    private fun patch(ip: String, f: (ProcessorSnapshot) -> ProcessorSnapshot) {
        // Entries without a snapshot are left untouched, so controls issued before the first
        // successful fetch change nothing locally.
        _processors.value = _processors.value.map { if (it.ip == ip && it.snapshot != null) it.copy(snapshot = f(it.snapshot!!)) else it }
    }

    // --- Control ----------------------------------------------------------

    internal val _controlNotice = MutableStateFlow<String?>(null)
    val controlNotice: StateFlow<String?> = _controlNotice.asStateFlow()
    fun clearControlNotice() { _controlNotice.value = null }

    /**
     * Set one Helios value. [path] is the element chain; [value] is the
     * JSON-typed value. Optimistically patches the local Helios snapshot, then
     * sends the change.
     */
    fun setHelios(ip: String, label: String, path: List<String>, value: JsonElement) {
        // Only the raw Helios JSON is patched; a snapshot without it stays unchanged.
        patch(ip) { s -> s.heliosRaw?.let { s.copy(heliosRaw = jsonWithValue(it, path, value)) } ?: s }
        scope.launch { sendHelios(ip, path, value, this@MobileLiveMonitorStore, label) }
    }
    private fun jsonWithValue(root: JsonObject, path: List<String>, value: JsonElement): JsonObject {
        if (path.isEmpty()) return root
        val k = path.first()
        // Rebuilds each object along the path and uses an empty object where a key is missing or
        // not an object. Example: path [a,b] with value 5 on {a:{c:1}} gives {a:{c:1,b:5}}.
        val child = if (path.size == 1) value else jsonWithValue((root[k] as? JsonObject) ?: JsonObject(emptyMap()), path.drop(1), value)
        // Adding the pair to the map replaces or adds this key and keeps its siblings.
        return JsonObject(root + (k to child))
    }

    /**
     * Returns true when the last snapshot is Helios and the change went that way; callers then
     * skip their Brompton path.
     */
    private fun heliosSet(ip: String, label: String, path: List<String>, v: Any): Boolean {
        if (brandOf(ip) != ProcessorBrand.HELIOS) return false
        // Booleans and numbers keep their JSON type, and every other value is sent as a string.
        setHelios(ip, label, path, when (v) {
            is Boolean -> JsonPrimitive(v); is Number -> JsonPrimitive(v); else -> JsonPrimitive(v.toString())
        })
        return true
    }

    fun setBrightness(ip: String, nits: Int) {
        if (heliosSet(ip, "Brightness", HeliosApi.Path.brightness, nits)) return
        // Brompton path, also taken when the brand is unknown: patch the local snapshot, then send
        // in the background.
        patch(ip) { it.copy(brightnessNits = nits.toDouble()) }; scope.launch { sendBrightness(ip, nits) }
    }
    fun setColorTemperature(ip: String, kelvin: Int) {
        if (heliosSet(ip, "Color temp", HeliosApi.Path.cct, kelvin)) return
        patch(ip) { it.copy(colorTemperatureK = kelvin.toDouble()) }; scope.launch { sendColorTemperature(ip, kelvin) }
    }
    fun setBlackout(ip: String, on: Boolean) {
        if (heliosSet(ip, "Blackout", HeliosApi.Path.blackout, on)) return
        patch(ip) { it.copy(blackout = on) }; scope.launch { sendBlackout(ip, on) }
    }
    fun setFreeze(ip: String, on: Boolean) {
        if (heliosSet(ip, "Freeze", HeliosApi.Path.freeze, on)) return
        patch(ip) { it.copy(freeze = on) }; scope.launch { sendFreeze(ip, on) }
    }
    fun setTestPattern(ip: String, on: Boolean) {
        if (heliosSet(ip, "Video pattern", HeliosApi.Path.testPattern, on)) return
        patch(ip) { it.copy(testPattern = on) }; scope.launch { sendTestPattern(ip, on) }
    }
    fun setTestPatternType(ip: String, type: String) {
        if (heliosSet(ip, "Pattern", HeliosApi.Path.testPatternType, type)) return
        patch(ip) { it.copy(testPatternType = type) }; scope.launch { sendTestPatternType(ip, type) }
    }
    /** Preview of how a network bit-depth change at [ip] affects the project's screens; the processor is not changed. */
    fun bitDepthImpact(ip: String, bits: Int): List<BitDepthScreenImpact> =
        networkBitDepthImpact(project.walls.value, project.processorConfigs.value, ip, bits)

    /** Commit a network bit-depth change for the Brompton processor at [ip]. */
    fun setNetworkBitDepth(ip: String, bits: Int) {
        // Only a processor whose last snapshot is Brompton is changed; any other brand is ignored.
        if (brandOf(ip) != ProcessorBrand.BROMPTON) return
        patch(ip) { it.copy(networkBitDepth = bits) }; scope.launch { sendNetworkBitDepth(ip, bits, this@MobileLiveMonitorStore) }
    }
    /**
     * The local snapshot is not patched here; only the send is launched.
     */
    fun recallPreset(ip: String, number: Int) { scope.launch { sendRecallPreset(ip, number) } }
    fun setGamma(ip: String, gamma: Double) {
        if (heliosSet(ip, "Gamma", HeliosApi.Path.gamma, gamma)) return
        patch(ip) { it.copy(gamma = gamma) }; scope.launch { sendGamma(ip, gamma) }
    }
    fun setGain(ip: String, channel: String, value: Int) {
        // Any channel name other than red, green or intensity is treated as blue, both here and in
        // the path selection below.
        patch(ip) { p -> when (channel) { "red" -> p.copy(gainRed = value.toDouble()); "green" -> p.copy(gainGreen = value.toDouble()); "intensity" -> p.copy(gainIntensity = value.toDouble()); else -> p.copy(gainBlue = value.toDouble()) } }
        // Brompton gain path for this channel.
        val path = when (channel) {
            "red" -> BromptonApi.Path.gainRed
            "green" -> BromptonApi.Path.gainGreen
            "intensity" -> BromptonApi.Path.gainIntensity
            else -> BromptonApi.Path.gainBlue
        }
        // Gain is always sent on the Brompton path, with no Helios check.
        scope.launch { sendGain(ip, path, value) }
    }
}
