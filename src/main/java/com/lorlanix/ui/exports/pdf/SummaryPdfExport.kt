/*
 * Builds summary PDFs from a project store, either one document for all non-empty, non-projector
 * walls or one document per breakout. Both entry points first bump the store's summary PDF version
 * and make a filename-safe project name. They then load logo and footer-icon pixels before handing
 * layout to buildSummaryPdf on Dispatchers.Default. An image that cannot be read or decoded
 * becomes null instead of an error.
 */
package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.SummaryBreakout
import com.lorlanix.platform.currentEpochMillis
import com.lorlanix.platform.formatPdfDate
import com.lorlanix.shared.resources.Res
import com.lorlanix.ui.exports.buildSummaryGroups
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.decodeToImageBitmap
import java.util.UUID

/**
 * Generates a Summary PDF for the current project from [store].
 *
 * Returns null when there are no LED walls in the project.
 */
suspend fun generateSummaryPdf(
    store: ProjectStore,
    text: TextMeasurer,
    gearListByScreen: Boolean,
    stockLookup: ((tileKey: String) -> Int?)? = null,
): ExportedPdf? {
    val walls = store.walls.value.filter { !it.isEmpty && !it.isProjector }
    if (walls.isEmpty()) return null

    // The version is raised before it is read, so the first export gets 1 and no suffix, and the
    // next gets "_v2".
    store.setSummaryPDFVersion(store.summaryPDFVersion.value + 1)
    val version = store.summaryPDFVersion.value
    val vsuf = if (version >= 2) "_v$version" else ""
    // Replaces characters reserved in file paths, so "A/B: C" becomes "A-B- C", and a name that
    // ends up blank falls back to "project".
    val safeProjectName = store.projectName.value
        .replace(Regex("[/:\\\\*?\"<>|]"), "-")
        .trim()
        .ifEmpty { "project" }
    val (logoBytes, iconBytes) = loadPdfImages(store)

    val bytes = withContext(Dispatchers.Default) {
        // Only the filtered walls are laid out, but allScopedWalls gets the full unfiltered list
        // from the store.
        buildSummaryPdf(
            store = store,
            walls = walls,
            useMetric = store.useMetric.value,
            version = version,
            text = text,
            logo = logoBytes,
            footerIcon = iconBytes,
            stockLookup = stockLookup,
            dateLabel = formatPdfDate(currentEpochMillis()),
            allScopedWalls = store.walls.value,
            gearListByScreen = gearListByScreen,
        )
    }
    return ExportedPdf(fileName = "${safeProjectName}_summary${vsuf}.pdf", bytes = bytes)
}

suspend fun generateSummaryPdfBreakouts(
    store: ProjectStore,
    breakouts: List<SummaryBreakout>,
    assignments: Map<UUID, UUID>,
    text: TextMeasurer,
    stockLookup: ((tileKey: String) -> Int?)? = null,
): BreakoutPdfResult {
    val allWalls = store.walls.value
    // A group's breakout is looked up by the id of its first wall, so every wall in a group always
    // lands in the same breakout.
    val uniqueGroups = buildSummaryGroups(allWalls).filter { it.isNotEmpty() }
    if (uniqueGroups.isEmpty() || breakouts.isEmpty()) return BreakoutPdfResult(emptyList(), emptyList())

    store.setSummaryPDFVersion(store.summaryPDFVersion.value + 1)
    val version = store.summaryPDFVersion.value
    val vsuf = if (version >= 2) "_v$version" else ""
    val safeProjectName = store.projectName.value
        .replace(Regex("[/:\\\\*?\"<>|]"), "-")
        .trim()
        .ifEmpty { "project" }
    val (logoBytes, iconBytes) = loadPdfImages(store)
    val dateLabel = formatPdfDate(currentEpochMillis())

    return withContext(Dispatchers.Default) {
        val exports = mutableListOf<ExportedPdf>()
        val failed = mutableListOf<String>()
        for (breakout in breakouts) {
            // Walls of every group assigned to this breakout; breakouts without any are skipped.
            val memberWalls = uniqueGroups
                .filter { assignments[it.first().id] == breakout.id }
                .flatten()
            if (memberWalls.isEmpty()) continue
            // Only memberWalls is checked for emptiness, so a breakout whose members are all empty
            // or projector walls still produces a PDF.
            val displayWalls = memberWalls.filter { !it.isEmpty && !it.isProjector }
            val heading = "Breakout: ${breakout.name}"
            try {
                val bytes = buildSummaryPdf(
                    store = store,
                    walls = displayWalls,
                    useMetric = store.useMetric.value,
                    version = version,
                    text = text,
                    logo = logoBytes,
                    footerIcon = iconBytes,
                    stockLookup = stockLookup,
                    dateLabel = dateLabel,
                    allScopedWalls = memberWalls,
                    isBreakout = true,
                    pdfSubtitle = heading,
                )
                exports.add(
                    ExportedPdf(fileName = sanitizePdfFilename("${safeProjectName}_${breakout.name}_summary$vsuf") + ".pdf", bytes = bytes),
                )
            } catch (e: Exception) {
                failed.add(breakout.name)
            }
        }
        BreakoutPdfResult(exports, failed)
    }
}

/**
 * Replaces disallowed characters with underscores, then replaces spaces too. For example, "Stage
 * A/B" becomes "Stage A_B" and then "Stage_A_B".
 */
private fun sanitizePdfFilename(name: String): String =
    name.replace(Regex("[^a-zA-Z0-9_\\-. ]"), "_").replace(" ", "_")

private suspend fun loadPdfImages(store: ProjectStore): Pair<RasterPixels?, RasterPixels?> {
    val selectedId = store.selectedLogoID.value
    // The selected logo is matched by comparing ids as strings. A selected id with no matching
    // logo falls through to the bundled image.
    val selectedBytes = selectedId?.toString()?.let { idStr ->
        store.logos.value.firstOrNull { it.id.toString() == idStr }?.imageData
    }
    val logoBytes = selectedBytes
        ?: runCatching {
            // The bundled logo depends on isETSBuild. A failed read yields null rather than
            // throwing.
            Res.readBytes(if (store.isETSBuild) "files/pdf_logo_ets.png" else "files/pdf_logo.png")
        }.getOrNull()
    val iconBytes = runCatching { Res.readBytes("files/pdf_app_icon.png") }.getOrNull()
    return decodePixels(logoBytes) to decodePixels(iconBytes)
}

private fun ImageBitmap.toPixels(): RasterPixels {
    // The buffer holds one Int per pixel, and readPixels fills it for the whole image starting at
    // the top-left corner.
    val buf = IntArray(width * height)
    readPixels(buf, 0, 0, width, height)
    return RasterPixels(width = width, height = height, argb = buf)
}

private fun decodePixels(bytes: ByteArray?): RasterPixels? =
    bytes?.let { runCatching { it.decodeToImageBitmap().toPixels() }.getOrNull() }
