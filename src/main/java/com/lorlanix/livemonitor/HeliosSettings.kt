/*
 * Builds a fixed, ordered catalogue of editor sections for a fixture, where each section is a
 * title plus a list of settings and each setting pairs a label with a dotted path split into
 * segments. Numeric settings also carry a range and two further numeric arguments, and some carry
 * a unit or a fixture-side path. Only the input-processing section varies between calls: the
 * active input id is spliced into its title and paths. Callers must call sections again after the
 * active input changes to address the new input.
 */
package com.lorlanix.livemonitor

import kotlin.ranges.ClosedFloatingPointRange

/**
 * Editor sections for a Helios fixture: leaf paths, value ranges and labels.
 *
 * HDR lives under **Input processing** (per-input `eotfForce`). The `inp` value
 * is the fixture's active input id (used to address `dev.ingest.inputs.<inp>.*`),
 * falling back to `dp` when none is known.
 *
 * Lift/Gamma/Gain/Offset each use one path per R/G/B component.
 */
object HeliosSettings {

    /**
     * Splits on every '.', so "dev.display.gamma" becomes ["dev", "display", "gamma"]; segments
     * are not trimmed or checked, so doubled dots yield empty segments.
     */
    private fun splitDotted(s: String) = s.split('.')

    /** Three per-RGB gain settings R/G/B at `"$base.r|g|b"`. */
    private fun rgbGains(base: String, range: ClosedFloatingPointRange<Double>, labelPrefix: String = ""): List<HeliosSetting.Number> =
        listOf("r" to "Red", "g" to "Green", "b" to "Blue").map { (c, l) ->
            HeliosSetting.Number("$labelPrefix$l", splitDotted("$base.$c"), range, 0.01, 2)
        }

    /** Build the editor sections for a Helios fixture with [activeInput]. */
    fun sections(activeInput: String?): List<HeliosSection> {
        // Only null triggers the fallback; with null the section is titled "Input processing (dp)"
        // and brightness is addressed at dev.ingest.inputs.dp.brightness, while any non-null id,
        // including one that does not exist on the fixture, is used as given.
        val inp = activeInput ?: "dp"
        // Sections and settings appear in list order, and a new list is built on each call.
        // Appending rgbGains output puts its three settings after the hand-written ones in the
        // same R, G, B order, for example "Gain Red" at dev.display.gains.r with range 0.0..3.0,
        // giving seven Color settings in all. The Gamut flatMap emits pairs per component (Red x,
        // Red y, Green x, …), six numbers after the Choice, each in 0.0..1.0. Output adjust
        // concatenates four RGB triples after its two settings, yielding fourteen entries. Only
        // the lift and offset triples allow negative values (-1.0..1.0).
        return listOf(
            HeliosSection("Output", listOf(
                HeliosSetting.Choice("Input", splitDotted("dev.ingest.input"), ChoiceSource.Inputs),
                HeliosSetting.Number("Brightness", splitDotted("dev.display.brightness"), 0.0..100.0, 1.0, 0, unit = "%", fixtureRange = listOf("display", "brightness")),
                HeliosSetting.Toggle("Blackout", splitDotted("dev.display.blackout")),
                HeliosSetting.Toggle("Freeze", splitDotted("dev.display.freeze")),
                HeliosSetting.Toggle("Low latency (display)", splitDotted("dev.display.latencyLow")),
                HeliosSetting.Toggle("Low latency (ingest)", splitDotted("dev.ingest.latencyLow")),
            )),
            HeliosSection("Video pattern", listOf(
                HeliosSetting.Toggle("Video pattern", splitDotted("dev.ingest.testPattern.enabled")),
                HeliosSetting.Choice("Pattern", splitDotted("dev.ingest.testPattern.type"), ChoiceSource.TestPatterns),
                HeliosSetting.Toggle("Motion", splitDotted("dev.ingest.testPattern.motion")),
                HeliosSetting.Color("Tint color", splitDotted("dev.ingest.testPattern.color")),
            )),
            HeliosSection("Color", listOf(
                HeliosSetting.Number("Color temp", splitDotted("dev.display.cct"), 1667.0..25000.0, 50.0, 0, unit = "K", fixtureRange = listOf("display", "cct")),
                HeliosSetting.Number("Tint (Duv)", splitDotted("dev.display.cctDuv"), -0.03..0.03, 0.0005, 4, unit = "", fixtureRange = listOf("display", "cctDuv")),
                HeliosSetting.Number("Gamma", splitDotted("dev.display.gamma"), 1.0..4.0, 0.05, 2, unit = "", fixtureRange = listOf("display", "gamma")),
                HeliosSetting.Number("Black clipping", splitDotted("dev.display.blackClipping"), 0.0..0.5, 0.005, 3, unit = "", fixtureRange = listOf("display", "blackClipping")),
            ) + rgbGains("dev.display.gains", 0.0..3.0, "Gain ")),
            HeliosSection("Gamut", listOf(
                HeliosSetting.Choice("Gamut", splitDotted("dev.display.gamut.type"), ChoiceSource.Fixture(listOf("display", "gamut", "type"))),
            ) + listOf("r" to "Red", "g" to "Green", "b" to "Blue").flatMap { (c, l) ->
                listOf(
                    HeliosSetting.Number("Custom $l x", splitDotted("dev.display.gamut.custom.$c.x"), 0.0..1.0, 0.001, 3),
                    HeliosSetting.Number("Custom $l y", splitDotted("dev.display.gamut.custom.$c.y"), 0.0..1.0, 0.001, 3),
                )
            }),
            HeliosSection("Output adjust", listOf(
                HeliosSetting.Toggle("Enable output adjust", splitDotted("dev.display.out.adjust.enabled")),
                HeliosSetting.Number("Saturation", splitDotted("dev.display.out.adjust.saturation"), 0.0..2.0, 0.01, 2),
            ) + rgbGains("dev.display.out.adjust.lift", -1.0..1.0, "Lift ")
                + rgbGains("dev.display.out.adjust.gamma", 0.0..2.0, "Gamma ")
                + rgbGains("dev.display.out.adjust.gain", 0.0..2.0, "Gain ")
                + rgbGains("dev.display.out.adjust.offset", -1.0..1.0, "Offset ")),
            HeliosSection("Input processing ($inp)", listOf(
                HeliosSetting.Number("Brightness", splitDotted("dev.ingest.inputs.$inp.brightness"), 0.5..1.5, 0.01, 2),
                HeliosSetting.Number("Contrast", splitDotted("dev.ingest.inputs.$inp.contrast"), 0.5..2.0, 0.01, 2),
                HeliosSetting.Number("Saturation", splitDotted("dev.ingest.inputs.$inp.saturation"), 0.0..2.0, 0.01, 2),
                HeliosSetting.Number("Hue", splitDotted("dev.ingest.inputs.$inp.hue"), -180.0..180.0, 1.0, 0, unit = "°"),
                HeliosSetting.Number("Black level", splitDotted("dev.ingest.inputs.$inp.blackLevel"), 0.0..1.0, 0.005, 3),
                HeliosSetting.Choice("HDR / EOTF", splitDotted("dev.ingest.inputs.$inp.eotfForce"), ChoiceSource.Static, listOf(
                    "auto" to "Auto", "sdr" to "SDR", "sdrPower" to "SDR (power)", "pq" to "PQ (HDR10)", "hlg" to "HLG",
                )),
            ) + rgbGains("dev.ingest.inputs.$inp.gains", 0.0..2.0, "Gain ")),
            HeliosSection("Timing", listOf(
                HeliosSetting.Number("Genlock delay", splitDotted("dev.ingest.genlock.delay"), -100000.0..100000.0, 1.0, 0, unit = "", fieldOnly = true),
            )),
            HeliosSection("Redundancy", listOf(
                HeliosSetting.Choice("Mode", splitDotted("dev.display.redundancy.mode"), ChoiceSource.Fixture(listOf("display", "redundancy", "mode"))),
                HeliosSetting.Choice("Role", splitDotted("dev.display.redundancy.role"), ChoiceSource.Fixture(listOf("display", "redundancy", "role"))),
            )),
            HeliosSection("Processor", listOf(
                HeliosSetting.Text("Name", splitDotted("sys.description")),
                HeliosSetting.Toggle("Camera mode", splitDotted("dev.display.camera.enabled")),
                HeliosSetting.Toggle("Bypass RGBX calibration", splitDotted("dev.display.cal.bypassRgbx")),
                HeliosSetting.Toggle("Show tile topology", splitDotted("dev.display.tileShowTopology")),
            )),
        )
    }
}
