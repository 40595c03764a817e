package com.lorlanix.models

import com.lorlanix.platform.PrefsFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

// Custom colors are persisted in PrefsFile as {"customColors": [...]}.

internal fun loadCustomColors(): List<Int> = try {
  // A missing file or absent or non-array key yields an empty list.
  val text = PrefsFile.read() ?: return emptyList()
  val obj = Json.decodeFromString(JsonObject.serializer(), text)
  val arr = obj["customColors"] as? JsonArray ?: return emptyList()
  // A non-primitive or non-numeric element throws, and the catch turns the whole list empty rather
  // than skipping it.
  arr.map { (it as JsonPrimitive).content.toInt() }
} catch (_: Exception) { emptyList() }

/**
 * Overwrites the entire prefs file with only this key; write failures are swallowed.
 */
internal fun saveCustomColors(colors: List<Int>) {
  try {
    val arr = buildJsonArray { colors.forEach { add(JsonPrimitive(it)) } }
    val obj = buildJsonObject { put("customColors", arr) }
    PrefsFile.write(obj.toString())
  } catch (_: Exception) {}
}
