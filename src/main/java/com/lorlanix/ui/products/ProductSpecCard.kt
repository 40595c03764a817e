/*
 * Turns three product sources (built-in product types, custom products and catalog entries) into
 * one ProductSpecInfo shape, and then draws that shape as a spec card. The UnifiedProduct overload
 * picks the built-in or catalog path, and every path labels curve data through curveRangeLabel.
 * ProductSpecCard reads only ProductSpecInfo, works out pixel pitch and inch sizes as it draws,
 * and shows a dash for weight, power or brightness values that are not positive. Each line of the
 * card is drawn by ProductSpecRow, which adds a thin divider under its row.
 */
package com.lorlanix.ui.products

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CurveMode
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProductType
import com.lorlanix.models.UnifiedProduct
import com.lorlanix.models.rounded1
import kotlin.math.abs

// ────────────────────────────────────────────────────────────────────────
// Spec presentation models
// ────────────────────────────────────────────────────────────────────────

fun productSpecInfo(p: ProductType, catalog: List<CatalogProduct> = emptyList()): ProductSpecInfo {
    // A built-in type gets a curve label only when the catalog has an entry whose id equals its
    // rawValue. With the default empty catalog, curveRange is always null.
    val match = catalog.firstOrNull { it.id == p.rawValue }
    return ProductSpecInfo(
        name         = p.displayName,
        manufacturer = p.manufacturer,
        pxW          = p.pixelsWide,
        pxH          = p.pixelsTall,
        mmW          = p.panelWidthMM,
        mmH          = p.panelHeightMM,
        weightLbs    = p.weightPerFullTile,
        watts        = p.wattsPerPanel,
        nits         = p.maxNits,
        curveRange   = match?.let { curveRangeLabel(it.curveMode, it.curveDetents) },
    )
}

fun productSpecInfo(c: CustomProduct) = ProductSpecInfo(
    name         = c.displayName,
    manufacturer = c.manufacturer,
    pxW          = c.pixelsWide,
    pxH          = c.pixelsTall,
    mmW          = c.panelWidthMM,
    mmH          = c.panelHeightMM,
    weightLbs    = c.weightLbs,
    watts        = c.wattsPerPanel,
    nits         = c.maxNits,
    curveRange   = curveRangeLabel(c.curveMode, c.curveDetents),
)

fun productSpecInfo(c: CatalogProduct) = ProductSpecInfo(
    name         = c.displayName,
    manufacturer = c.manufacturer,
    pxW          = c.pixelsWide,
    pxH          = c.pixelsTall,
    mmW          = c.panelWidthMM,
    mmH          = c.panelHeightMM,
    weightLbs    = c.weightLbs,
    watts        = c.wattsPerPanel,
    nits         = c.maxNits,
    curveRange   = curveRangeLabel(c.curveMode, c.curveDetents),
)

/**
 * A built-in product wins over a catalog product. When both are null, the `!!` throws a
 * NullPointerException.
 */
fun productSpecInfo(u: UnifiedProduct, catalog: List<CatalogProduct> = emptyList()): ProductSpecInfo =
    u.builtin?.let { productSpecInfo(it, catalog) } ?: productSpecInfo(u.catalog!!)

/** Produces "±8° per panel edge · 2° steps" or "±12° per seam" for a
 *  detent set. Null when the product is flat. */
private fun curveRangeLabel(mode: CurveMode, detents: List<Double>): String? {
    // Flat mode or an empty detent list gives no label.
    if (mode == CurveMode.NONE || detents.isEmpty()) return null
    val sorted = detents.sorted()
    // Because the list is sorted, the largest magnitude sits at one of its ends. For detents [-8,
    // -4, 0, 4, 8] this gives 8.
    val maxMag = maxOf(abs(sorted.first()), abs(sorted.last()))
    // A list made only of zeros also gives no label.
    if (maxMag <= 0) return null

    // Detect uniform step spacing so it can be mentioned in the label.
    val step = if (sorted.size >= 2) {
        val d0 = sorted[1] - sorted[0]
        // A step is reported only when the first gap is positive and every gap is within 0.01 of
        // it. For [-6, -4, -2, 0], the step is 2. Duplicate detents make the first gap zero, and
        // uneven gaps also give no step.
        if (d0 > 0 && sorted.zipWithNext { a, b -> b - a }.all { abs(it - d0) < 0.01 }) d0 else null
    } else null

    // Any curve mode other than INTRA_PANEL and NONE is labelled per seam.
    val where = if (mode == CurveMode.INTRA_PANEL) "per panel edge" else "per seam"
    val step1 = step?.let { " · ${it.rounded1}° steps" } ?: ""
    return "±${maxMag.rounded1}° $where$step1"
}

// ────────────────────────────────────────────────────────────────────────
// Spec card UI
// ────────────────────────────────────────────────────────────────────────

@Composable
fun ProductSpecCard(spec: ProductSpecInfo, modifier: Modifier = Modifier) {
    Column(
        modifier             = modifier,
        verticalArrangement  = Arrangement.spacedBy(2.dp),
        horizontalAlignment  = Alignment.Start,
    ) {
        // Title block
        Text(spec.name,
            fontWeight = FontWeight.Bold,
            style      = MaterialTheme.typography.headlineSmall)
        // A blank manufacturer leaves out the subtitle line.
        if (spec.manufacturer.isNotBlank()) {
            Text(spec.manufacturer,
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(14.dp))

        // Pixel resolution
        ProductSpecRow(
            "Panel resolution",
            "${spec.pxW} × ${spec.pxH} px",
        )

        // Derived: pixel pitch (mm per pixel).
        if (spec.pxW > 0 && spec.mmW > 0) {
            // Pitch uses only the horizontal axis, for example 500 mm / 200 px = 2.5 mm. The guard
            // above avoids dividing by zero pixels.
            val pitchMm = spec.mmW / spec.pxW
            ProductSpecRow("Pixel pitch", "~${pitchMm.rounded1} mm")
        }

        // The values are divided by 25.4 mm per inch, so 500 mm shows as about 19.7″. There is no
        // guard here, so zero sizes are shown as they are.
        ProductSpecRow(
            "Panel size",
            "${spec.mmW.rounded1} × ${spec.mmH.rounded1} mm  " +
                "(${(spec.mmW/25.4).rounded1}″ × ${(spec.mmH/25.4).rounded1}″)",
        )
        // Zero or negative weight is shown as "-". The power and brightness rows below follow the
        // same rule.
        ProductSpecRow(
            "Weight",
            if (spec.weightLbs > 0) "${spec.weightLbs.rounded1} lbs / panel" else "-",
        )
        ProductSpecRow(
            "Power",
            if (spec.watts > 0) "${spec.watts.rounded1} W / panel" else "-",
        )
        ProductSpecRow(
            "Max brightness",
            if (spec.nits > 0) "${spec.nits} nits" else "-",
        )
        // The curve row appears only when curveRangeLabel returned a label.
        spec.curveRange?.let { ProductSpecRow("Curve range", it) }
    }
}

@Composable
fun ProductSpecRow(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        Text(label,
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodyMedium)
        Text(value,
            fontWeight = FontWeight.SemiBold,
            style      = MaterialTheme.typography.bodyMedium)
    }
    // The divider is emitted after the Row, not inside it, so it becomes a sibling in the caller's
    // Column. The card's 2.dp spacing therefore also falls between each row and its divider.
    HorizontalDivider(
        thickness = 0.5.dp,
        color     = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
    )
}
