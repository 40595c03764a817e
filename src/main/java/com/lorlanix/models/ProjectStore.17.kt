/*
 * Keeps manual additions, global gear overrides and per-screen overrides (screen unit ID, then
 * item key) in state flows. It rebuilds them when gear is copied from one screen unit to another
 * or spread across units. Both public methods assign whole new collections to the flows instead of
 * mutating them, then call markDirty.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class ProjectStore {
    private val _manualAdditions = MutableStateFlow<List<ManualAddition>>(emptyList())
    private val _gearOverrides = MutableStateFlow<Map<String, GearOverride>>(emptyMap())
    private val _perScreenOverrides = MutableStateFlow<Map<String, Map<String, GearOverride>>>(emptyMap())

    fun copyPerScreenGear(
        sourceKey: String,
        targetKey: String,
        sourceItems: List<GearItem>,
        targetBase: List<GearItem>,
    ) {
        // Copying a unit onto itself would delete its own additions before re-adding them, so it
        // returns early.
        if (sourceKey == targetKey) return
        // キット子を除くソース (key 引き)・ターゲット一覧
        val src = sourceItems.filterNot { it.kitOf != null }.associateBy { it.key }
        val tgt = targetBase.filterNot { it.kitOf != null }
        val srcOv = _perScreenOverrides.value[sourceKey] ?: emptyMap()
        val newOv = mutableMapOf<String, GearOverride>()

        // (A) ベース行: ターゲットと異なる計算値・予備数、ソースのメモと説明を上書きとして引き継ぐ
        for (t in tgt) {
            val sItem = src[t.key]
            // A target row with no source match takes 0, so the override forces a zero quantity on
            // the target.
            val calc = sItem?.calculated ?: 0
            val spare = sItem?.spare ?: 0
            val ov = GearOverride(
                calculatedOverride = if (calc != t.calculated) calc else null,
                spareOverride = if (spare != t.spare) spare else null,
                userNote = sItem?.userNote?.takeIf { it.isNotBlank() },
                description = srcOv[t.key]?.description,
            )
            // Overrides equal to a default GearOverride() are left out, so a row with nothing to
            // change gets no entry.
            if (ov != GearOverride()) newOv[t.key] = ov
        }

        // (B) ソースの手動追加行に付いたメモを引き継ぐ
        val srcAdds = _manualAdditions.value.filter { it.screenUnitID == sourceKey }
        for (a in srcAdds) {
            // Source-addition notes are read from the source's own override map, keyed by the
            // addition's itemName.
            srcOv[a.itemName]?.userNote?.let { newOv[a.itemName] = GearOverride(userNote = it) }
        }

        // (C) ターゲットに存在しないソース由来行を追加行として引き継ぐ
        val tgtKeys = tgt.map { it.key }.toSet()
        // Only rows with a positive total become temporary additions on the target, taking the
        // calculated quantity and spare.
        val onlyInSource = src.values
            .filter { it.key !in tgtKeys && it.total > 0 }
            .map {
                ManualAddition(
                    category = "GENERIC",
                    itemName = it.name,
                    quantity = it.calculated,
                    spare = it.spare,
                    unit = it.category,
                    isTemp = true,
                    screenUnitID = targetKey,
                )
            }
        for (a in onlyInSource) src[a.itemName]?.userNote?.takeIf { it.isNotBlank() }
            ?.let { newOv[a.itemName] = GearOverride(userNote = it) }

        // ターゲットの手動追加を置き換え、ソースの追加行は新しい id で複製する
        val kept = _manualAdditions.value.filterNot { it.screenUnitID == targetKey }
        _manualAdditions.value =
            kept + srcAdds.map { it.copy(id = UUID.randomUUID(), screenUnitID = targetKey) } +
                onlyInSource
        // An empty result removes the target's entry instead of storing an empty map.
        _perScreenOverrides.value = if (newOv.isEmpty()) _perScreenOverrides.value - targetKey
            else _perScreenOverrides.value + (targetKey to newOv.toMap())
        markDirty()
    }

    // ── PerScreen distribution ──

    // total を n 個にほぼ均等に分ける（余りは先頭から 1 ずつ上乗せ）
    private fun evenSplit(total: Int, n: Int): List<Int> {
        if (n <= 0) return emptyList()
        val base = total / n
        val rem = total % n
        // Example: total 7, n 3 gives base 2, remainder 1, so the result is [3, 2, 2].
        return List(n) { base + if (it < rem) 1 else 0 }
    }

    fun applyPerScreenDistribution(
        additionAlloc: Map<UUID, Map<String, Int>>,
        overrideAlloc: Map<String, Map<String, GearOverride>>,
    ) {
        val byId = _manualAdditions.value.associateBy { it.id }

        // Only unassigned additions (null screenUnitID) listed in the allocation are removed;
        // assigned ones stay even if their id appears.
        val keptAdds = _manualAdditions.value
            .filterNot { it.screenUnitID == null && it.id in additionAlloc }
        val newAdds = additionAlloc.flatMap { (id, perUnit) ->
            val add = byId[id] ?: return@flatMap emptyList<ManualAddition>()
            perUnit.filterValues { it > 0 }.map { (uid, qty) ->
                add.copy(id = UUID.randomUUID(), quantity = qty, screenUnitID = uid)
            }
        }
        _manualAdditions.value = keptAdds + newAdds

        val newPerScreen = _perScreenOverrides.value.toMutableMap()
        overrideAlloc.forEach { (name, perUnit) ->
            perUnit.forEach { (uid, ov) ->
                val map = newPerScreen[uid] ?: emptyMap()
                // A name's override for a unit replaces any earlier one for that name and unit.
                newPerScreen[uid] = map + (name to ov)
            }
        }
        _perScreenOverrides.value = newPerScreen
        // Distributed names leave the global overrides, so each one now lives only in the
        // per-screen map.
        _gearOverrides.value = _gearOverrides.value.filterKeys { it !in overrideAlloc }

        markDirty()
    }

}
