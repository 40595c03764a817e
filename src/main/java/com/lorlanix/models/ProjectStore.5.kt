/*
 * Keeps the project's Video Processor configs, the live monitor IP list and a dirty flag as state
 * flows. Every mutator builds a new config list and assigns it to _processorConfigs instead of
 * editing in place, then calls markDirty. The add, remove and renumber mutators also call
 * syncLiveMonitorProcessorIps. That method re-derives units from _walls and the configs and
 * reconciles the automatically added IPs in the live monitor list. Configs are matched throughout
 * by the pair groupKey and localIndex.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProjectStore {
    // ── Processor Assignment state ────────────────────────────────────────────
    private val _processorConfigs = MutableStateFlow<List<ProcessorConfig>>(emptyList())

    /**
     * Holds both auto-synced IPs and other entries. The sync only removes entries recorded in
     * liveMonitorAutoIpsByProcessor.
     */
    private val _liveMonitorIps = MutableStateFlow<List<String>>(emptyList())

    // Per-processor auto IP last pushed into the live monitor, keyed by
    // processorUnitKey. Tracked separately from _liveMonitorIps so
    // syncLiveMonitorProcessorIps only removes IPs it added itself and that
    // no processor resolves to any more.
    private val liveMonitorAutoIpsByProcessor = mutableMapOf<String, String>()

    /**
     * Exposed read-only through isDirtyState. Writes go through the private setter of isDirty or
     * through markDirty.
     */
    private val _isDirty = MutableStateFlow(false)
    val isDirtyState: StateFlow<Boolean> = _isDirty.asStateFlow()

    val wiringRearView = MutableStateFlow(true)

    var isETSBuild: Boolean = false
        private set

    /* Resolve every real unit's IP and push it into the live monitor's IP
       list. Units that resolve to "DHCP" are skipped. Backup units and units
       with no ports used, no manual flag, no screens and no IP are skipped. */
    private fun syncLiveMonitorProcessorIps() {
        val units    = deriveProcessorUnits(_walls.value, _processorConfigs.value)
        val defaults = defaultProcessorIps(units)
        // Keeps a unit if it uses ports, is manual, has screens or has a non-blank IP. A unit with
        // portsUsed 0 and no matching config fails all four tests and is dropped.
        val real     = units.filterNot { it.isBackup }.filter { u ->
            val cfg     = _processorConfigs.value.find {
                it.groupKey == u.groupKey && it.localIndex == u.localIndex }
            val hasScreens = cfg?.includedScreens?.isNotEmpty() == true
            !(u.portsUsed <= 0 && cfg?.isManual != true && !hasScreens && cfg?.ipAddress.isNullOrBlank())
        }
        // Desired auto IP per processor (only resolvable ones — skip "DHCP").
        val desired = real.associate { u ->
            processorUnitKey(u.groupKey, u.localIndex) to
                resolvedProcessorIp(u, _processorConfigs.value, defaults)
        }.filterValues { it != "DHCP" }
        // Map equality compares keys and values, so a processor whose resolved IP changed still
        // counts as a change. An unchanged map skips the list rewrite and the setLiveMonitorIps
        // call.
        if (desired == liveMonitorAutoIpsByProcessor) return

        val newValues = desired.values.toSet()
        val ips = _liveMonitorIps.value.toMutableList()
        // Remove autos no longer desired (IP changed, processor deleted, …) —
        // but only if no other processor still resolves to that same IP.
        for (old in liveMonitorAutoIpsByProcessor.values.toSet()) {
            if (old !in newValues) ips.remove(old)
        }
        // Add newly-desired autos, appended in unit order (deduped).
        for (ip in newValues) {
            if (ip !in ips) ips.add(ip)
        }
        // The old map is replaced only after the removal loop has read it. Clearing it earlier
        // would leave stale auto IPs in the list.
        liveMonitorAutoIpsByProcessor.clear()
        liveMonitorAutoIpsByProcessor.putAll(desired)
        setLiveMonitorIps(ips)
    }

    /* Add a manual Video Processor entry with no walls assigned, keyed by a
       random UUID. Returns its stable key, "<groupKey>#0". */
    fun addManualProcessor(): String {
        // A fresh random key means the new entry shares its groupKey with no existing config.
        val key = UUID.randomUUID().toString()
        _processorConfigs.value = _processorConfigs.value + ProcessorConfig(
            groupKey = key,
            localIndex = 0,
            isManual = true
        )
        markDirty()
        syncLiveMonitorProcessorIps()
        // Uses the same "groupKey#localIndex" form that setProcessorNumber compares against
        // cloneOfKey.
        return "$key#0"
    }

    /* Remove a manual Video Processor entry. No-op if the unit is auto-derived
       (only manual entries can be removed outright). */
    fun removeManualProcessor(groupKey: String, localIndex: Int) {
        // The isManual test means an auto-derived key leaves the list unchanged, though the store
        // is still marked dirty and resynced.
        _processorConfigs.value = _processorConfigs.value.filterNot {
            it.groupKey == groupKey && it.localIndex == localIndex && it.isManual
        }
        markDirty()
        syncLiveMonitorProcessorIps()
    }

    /* Override the Video Processor # of a single unit. null = clear the override.
       If another unit already uses the new number, every other unit numbered at
       or after the new number gets bumped +1, while clones of the overridden
       unit follow it instead (same offset). */
    fun setProcessorNumber(groupKey: String, localIndex: Int, newNumber: Double?) {
        if (newNumber == null) {
            // Clearing an override never bumps other units — just drop it.
            setProcessorNumberWrite(groupKey, localIndex, null)
            markDirty(); syncLiveMonitorProcessorIps()
            return
        }
        val units     = deriveProcessorUnits(_walls.value, _processorConfigs.value)
        val targetKey = groupKey to localIndex
        // Backup units with a matching key are ignored. If no non-backup unit matches, the
        // override is written without any collision handling.
        val target    = units.firstOrNull { setProcessorNumberKeyOf(it) == targetKey && !it.isBackup }
        if (target == null) {
            setProcessorNumberWrite(groupKey, localIndex, newNumber)
            markDirty(); syncLiveMonitorProcessorIps()
            return
        }
        val nonBackup = units.filter { !it.isBackup }
        // The target itself is excluded, so setting a unit to its current number is a plain write.
        val collides  = nonBackup.any { it.number == newNumber && setProcessorNumberKeyOf(it) != targetKey }
        if (!collides) {
            // Plain change — no collision with an existing number.
            setProcessorNumberWrite(groupKey, localIndex, newNumber)
        } else {
            // Example: the other units are numbered 1, 2 and 3, and the target moves from 5 to 2.
            // Unit 2 collides, so 2 becomes 3 and 3 becomes 4, while 1 is left alone.
            val oldNum = target.number
            val targetStableKey = "$groupKey#$localIndex"
            setProcessorNumberWrite(groupKey, localIndex, newNumber)
            // Numbers come from units derived before the target write, so bumps use the old
            // numbering. The clone branch is checked first, so a clone is never also bumped.
            nonBackup.filter { setProcessorNumberKeyOf(it) != targetKey }.forEach { u ->
                val n = when {
                    // Clone of the overridden unit rides along, preserving its offset.
                    u.cloneOfKey == targetStableKey -> newNumber + (u.number - oldNum)
                    // Reuses the number or sits after it → bump +1.
                    u.number >= newNumber -> u.number + 1.0
                    else -> null
                }
                if (n != null) setProcessorNumberWrite(u.groupKey, u.localIndex, n)
            }
        }
        markDirty(); syncLiveMonitorProcessorIps()
    }

    /* Move the listed walls out of whichever configs hold them and into the
       target's included screens. No-op for an empty list; a null groupKey
       only removes them. */
    fun assignScreensToProcessor(groupKey: String?, localIndex: Int, wallIDs: List<String>) {
        if (wallIDs.isEmpty()) return
        val configs   = _processorConfigs.value

        // Configs holding none of the walls are returned as the same instance.
        val newConfigs = configs.map { c ->
            if (c.includedScreens.none { it in wallIDs }) return@map c
            c.copy(includedScreens = c.includedScreens.filterNot { it in wallIDs })
        }

        val final = if (groupKey != null) {
            // The target is taken from newConfigs, so it is already stripped of the walls.
            // Reassigning ["w1"] to a config holding ["w1","w2"] gives ["w2","w1"], not a
            // duplicate.
            val target = newConfigs.firstOrNull { it.groupKey == groupKey && it.localIndex == localIndex }
                ?: ProcessorConfig(groupKey = groupKey, localIndex = localIndex)
            // The replaced or newly created config moves to the end of the list.
            newConfigs.filterNot { it.groupKey == groupKey && it.localIndex == localIndex } +
                target.copy(includedScreens = target.includedScreens + wallIDs)
        } else newConfigs
        _processorConfigs.value = final
        markDirty()
    }

    /* Remove the screens from every config's included screens — i.e. un-assign. */
    fun unassignScreens(wallIDs: List<String>) = assignScreensToProcessor(null, 0, wallIDs)

    /* Set/clear the override XD Guest Section for one wall on the assigned
       processor. null section clears the override. */
    fun setGuestSection(groupKey: String, localIndex: Int, wallID: String, section: XDSection?) {
        // Uses the same find-or-create pattern as assignScreensToProcessor. The updated config is
        // appended at the end of the list.
        val target = _processorConfigs.value.find {
            it.groupKey == groupKey && it.localIndex == localIndex
        } ?: ProcessorConfig(groupKey = groupKey, localIndex = localIndex)
        _processorConfigs.value = _processorConfigs.value.filterNot {
            it.groupKey == groupKey && it.localIndex == localIndex
        } + target.withSection(wallID, section)
        markDirty()
    }

    var isDirty: Boolean
        get() = _isDirty.value
        private set(v) {
            _isDirty.value = v
        }

}
