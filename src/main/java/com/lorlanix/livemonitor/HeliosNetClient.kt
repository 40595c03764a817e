package com.lorlanix.livemonitor

import com.lorlanix.platform.httpGetText
import com.lorlanix.platform.httpSendJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

object HeliosNetClient {

    /** GET /api/v1/public; null on non-2xx or missing body. [ip] is a bare host (no scheme). */
    suspend fun fetch(ip: String, timeoutMs: Long = 3000): ProcessorSnapshot? {
        // The scheme and port are fixed here, so ip must not carry either.
        val url = "http://$ip:80/api/v1/public"
        val res = httpGetText(url, null, timeoutMs = timeoutMs)
        // Any status outside 2xx, redirects included, gives null instead of a snapshot.
        if (res.status !in 200..299) return null
        return res.body?.let { HeliosApi.parse(it) }
    }

    /**
     * PATCH /api/v1/public with {path: value} and read back the echoed value at [path].
     * Returns null on a non-2xx response; otherwise the echoed value, or JsonNull if the
     * echo lacks the path or is not valid JSON.
     */
    suspend fun apply(ip: String, path: List<String>, value: JsonElement): JsonElement? {
        val url = "http://$ip:80/api/v1/public"
        val body = HeliosApi.buildPatchBody(path, value)
        val res = httpSendJson("PATCH", url, body)
        if (res.status !in 200..299) return null
        // A body that is not valid JSON yields null here instead of throwing.
        val echo = res.body?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
        // Walk the echo along [path] to surface the accepted value (may be JsonNull).
        var cur: JsonElement? = echo
        // A missing key or a non-object segment makes cur null for the rest of the walk.
        for (seg in path) cur = (cur as? JsonObject)?.get(seg)
        // A missing or unparsable echo becomes JsonNull, which keeps it apart from the null
        // returned for non-2xx.
        return cur ?: JsonNull
    }
}
