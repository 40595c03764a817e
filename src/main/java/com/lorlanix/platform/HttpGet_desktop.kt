/*
 * Runs a conditional GET on the IO dispatcher and turns every outcome into an HttpTextResult. A
 * 304 returns the caller's etag with no body, any 2xx is reported as 200 with the body and the
 * server's ETag, other codes carry only the code, and any exception gives status 0.
 */
package com.lorlanix.platform

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun httpGetText(
    url: String,
    etag: String?,
    headers: Map<String, String> = emptyMap(),
    timeoutMs: Long = 8_000,
): HttpTextResult = withContext(Dispatchers.IO) {
    runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = timeoutMs.toInt()
        conn.readTimeout = timeoutMs.toInt()
        conn.requestMethod = "GET"
        if (etag != null) conn.setRequestProperty("If-None-Match", etag)
        // These are set after If-None-Match, so a caller header of that name overrides it.
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        when (val code = conn.responseCode) {
            304 -> { conn.disconnect(); HttpTextResult(304, null, etag) }
            in 200..299 -> {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val newEtag = conn.getHeaderField("ETag")
                conn.disconnect()
                HttpTextResult(200, body, newEtag)
            }
            else -> { conn.disconnect(); HttpTextResult(code, null, null) }
        }
    }.getOrElse { HttpTextResult(status = 0, body = null, etag = null) }
}
