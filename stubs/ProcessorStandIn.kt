/*
 * A STAND-IN for an LED processor on the network, NOT the real device. It holds one processor's
 * state as JSON and serves it over plain HTTP in the two dialects the live monitor speaks:
 *  - Brompton style: GET /api/ -> {"api": {...}}; GET /api/<path> -> {"<last segment>": subtree};
 *    GET /api/<path>?set=<value> writes that leaf (true/false and numbers become JSON booleans and
 *    numbers) and answers 200.
 *  - Helios style: GET /api/v1/public -> {"dev": {...}, "sys": {...}}; PATCH /api/v1/public merges
 *    the nested JSON body into the state, echoes the values now held at the body's paths and
 *    closes the connection.
 * A "brompton" stand-in holds only the "api" tree and a "helios" one only "dev"/"sys", so the
 * other dialect's endpoints answer 404, as a real device of that brand would.
 *
 * Run:  ProcessorStandInKt <loopback address> [port, default 80] [brompton|helios]
 *       e.g. 127.0.0.2 (root may bind port 80; 127.0.0.3, 127.0.0.4 ... give more processors),
 *       then add the address in the Live tab. In a test: ProcessorStandIn.start(address, port,
 *       brand) and stop() when done.
 */
package com.lorlanix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ProcessorStandIn private constructor(private val server: HttpServer, private var state: JsonObject) {

    companion object {
        /** Serves a fresh processor of [brand] ("brompton" or "helios") on [address]:[port]. */
        fun start(address: String, port: Int = 80, brand: String = "brompton"): ProcessorStandIn {
            val initial = Json.parseToJsonElement(if (brand == "helios") HELIOS else BROMPTON) as JsonObject
            val withIp = if (brand == "helios") merge(initial, nested(listOf("sys", "ipAddress"), JsonPrimitive(address))) else initial
            val server = HttpServer.create(InetSocketAddress(address, port), 0)
            val standIn = ProcessorStandIn(server, withIp)
            server.createContext("/") { ex -> ex.use { standIn.handle(it) } }
            server.start()
            return standIn
        }

        /** {path[0]: {path[1]: ... value}}. */
        private fun nested(path: List<String>, value: JsonElement): JsonObject =
            path.foldRight(value) { key, inner -> JsonObject(mapOf(key to inner)) } as JsonObject

        /** [patch] laid over [into]: objects merge key by key, anything else replaces. */
        private fun merge(into: JsonObject, patch: JsonObject): JsonObject = JsonObject(into + patch.mapValues { (k, v) ->
            val old = into[k]
            if (v is JsonObject && old is JsonObject) merge(old, v) else v
        })

        /** The values [state] holds at every leaf path of [patch]. */
        private fun echo(patch: JsonObject, state: JsonObject?): JsonObject = JsonObject(patch.mapValues { (k, v) ->
            val now = state?.get(k)
            if (v is JsonObject) echo(v, now as? JsonObject) else now ?: JsonNull
        })

        private fun typed(text: String): JsonPrimitive =
            text.toBooleanStrictOrNull()?.let { JsonPrimitive(it) }
                ?: text.toLongOrNull()?.let { JsonPrimitive(it) }
                ?: text.toDoubleOrNull()?.let { JsonPrimitive(it) }
                ?: JsonPrimitive(text)
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
        val helios = state["dev"] != null || state["sys"] != null
        if (helios && path == listOf("api", "v1", "public")) {
            when (ex.requestMethod) {
                "GET" -> ex.reply(200, state.toString())
                "PATCH" -> {
                    val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject }.getOrNull()
                        ?: return ex.reply(400, "")
                    state = merge(state, body)
                    ex.responseHeaders.add("Connection", "close")
                    ex.reply(200, echo(body, state).toString())
                }
                else -> ex.reply(405, "")
            }
            return
        }
        if (ex.requestMethod != "GET" || path.firstOrNull() != "api") return ex.reply(404, "")
        val set = ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("set=") }
        if (set != null) {
            if (path.size < 2 || state["api"] == null) return ex.reply(404, "")
            state = merge(state, nested(path, typed(URLDecoder.decode(set.removePrefix("set="), Charsets.UTF_8))))
            return ex.reply(200, "")
        }
        var node: JsonElement? = state
        for (key in path) node = (node as? JsonObject)?.get(key)
        if (node == null) ex.reply(404, "") else ex.reply(200, JsonObject(mapOf(path.last() to node)).toString())
    }

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.encodeToByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val address = args.getOrNull(0) ?: return println("usage: ProcessorStandIn <loopback address> [port] [brompton|helios]")
    val port = args.getOrNull(1)?.toInt() ?: 80
    val brand = args.getOrNull(2) ?: "brompton"
    ProcessorStandIn.start(address, port, brand)
    println("Stand-in $brand processor (not a real device) on http://$address:$port/")
}

private const val BROMPTON = """{"api": {
  "system": {"processor-name": "Stand-in S8", "processor-type": "S8", "serial-number": "SI-0001",
    "software-version": "0.0-stand-in", "uptime": 0,
    "temperature": {"cpu": 48.0, "fpga": 52.5},
    "fan": {"case": {"one": {"status": "ok"}, "two": {"status": "ok"}}, "fpga": {"status": "ok"}}},
  "project": {"name": "Stand-in project"},
  "devices": {"statistics": {"online-count": 12, "associated-count": 12, "error-count": 0}},
  "output": {
    "global-colour": {"brightness": 1000, "colour-temperature": 6500, "gamma": 2.4,
      "gains": {"intensity": 100, "red": 100, "green": 100, "blue": 100},
      "dark-magic": {"enabled": false}, "puretone": {"enabled": false}, "extended-bit-depth": {"enabled": false}},
    "network": {"bit-depth": 10, "genlock": {"source": "input"},
      "cable-redundancy": {"loops": {"1": {"state": "A1-B1 loop-found"}, "2": {"state": "C1-D1 loop-found"}}},
      "failover": {"state": {"is-active": false, "is-partner-present": true}}}},
  "override": {"blackout": {"enabled": false}, "freeze": {"enabled": false},
    "test-pattern": {"enabled": false, "type": "brompton", "frame-store": {"frames": {"1": {"name": "Frame 1"}}}}},
  "input": {"active": {"source": {"port-number": "1", "port-type": "hdmi"}},
    "ports": {"hdmi": {"0": {"meta-data": {"resolution": {"width": 1920, "height": 1080}, "refresh-rate": 60}}}}},
  "presets": {"active": {"number": 1, "name": "Preset 1"}},
  "groups": {"items": {}}
}}"""

private const val HELIOS = """{
  "dev": {
    "display": {"brightness": 80, "cct": 6500, "cctDuv": 0, "gamma": 2.2, "blackClipping": 0,
      "blackout": false, "freeze": false, "latencyLow": false, "tilesCount": 24, "tilesInfo": "24 tiles",
      "gains": {"r": 1, "g": 1, "b": 1},
      "redundancy": {"mode": "none", "role": "primary", "state": "inactive", "info": ""}},
    "ingest": {"input": "dp", "latencyLow": false,
      "info": {"type": "helios", "serial": "SI-H-0001", "version": {"firmware": "0.0-stand-in"}},
      "testPattern": {"enabled": false, "type": "colorBars", "motion": false},
      "inputs": {"dp": {"name": "DisplayPort", "valid": true, "resolution": "3840x2160", "format": "RGB", "freq": 60},
        "hdmi": {"name": "HDMI", "valid": false, "resolution": "-", "format": "-", "freq": 0}},
      "ports": {"1": {"info": "Port 1", "speedMbps": 10000, "tilesCount": 12, "alertsCount": 0, "temps": {"phy": 45}},
        "2": {"info": "Port 2", "speedMbps": 10000, "tilesCount": 12, "alertsCount": 0, "temps": {"phy": 46}}},
      "temps": {"fpga": 55}, "fans": {"fan1": 2400}},
    "receivers": {"1": {"info": {"connected": true}}, "2": {"info": {"connected": true}}}},
  "sys": {"description": "Stand-in Helios", "ipAddress": "",
    "info": {"model": "Helios stand-in", "serial": "SI-H-0001", "version": {"app": "0.0-stand-in", "os": "0.0"}},
    "alerts": {},
    "fixtures": {
      "helios": {"testPatterns": {"colorBars": {"name": "Color bars", "tintable": false}, "solid": {"name": "Solid", "tintable": true}},
        "modes": {"standard": {"brief": "Standard", "license": true, "available": true, "priority": 1}}},
      "display": {"brightness": {"min": 0, "max": 100},
        "redundancy": {"mode": {"none": "None", "backup": "Primary/backup"}, "role": {"primary": "Primary", "backup": "Backup"}}}}}
}"""
