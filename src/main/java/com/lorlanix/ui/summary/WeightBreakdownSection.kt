/*
 * Renders a card that breaks gear weight down per screen row into panels, rigging, cables and
 * ballast, then appends a synthesized project total row built by summing those fields across all
 * rows. Weights stay in pounds throughout and are converted only at display time through
 * formatWeight, with the metric flag chosen once by the caller. The compact mode stacks each row
 * as a headline plus a muted detail line, while the wide mode lays out a right-aligned column
 * table. Both modes end with a derivation note and the support warnings, and the UNDER color ties
 * the under-ballast signals together across the note, the ballast cell and the warnings.
 */
package com.lorlanix.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlanix.gear.GearExportLists
import kotlin.math.roundToLong

/** Combined total weight of all rows, in pounds. */
fun List<GearExportLists.UnitWeight>.totalLbs(): Double = sumOf { it.total }

/**
 * Unit-aware weight text for a pounds value.
 */
fun formatWeight(lbs: Double, metric: Boolean): String =
    if (metric) "${(lbs * 0.453592).roundToLong()} kg" else "${lbs.roundToLong()} lbs"

/**
 * Shared color for every under-ballast or warning signal: the suggested note, the ballast cell
 * with its asterisk, and each support warning line.
 */
private val UNDER = Color(0xFFE53935)

/** The suggested-ballast note shown beside an under-ballasted row's title. */
@Composable
private fun UnderNote(r: GearExportLists.UnitWeight, w: (Double) -> String) {
    // The formatter is passed in so the note uses the caller's unit choice; with w bound to
    // metric, a requiredBallast of 100.0 shows as "suggested 45 kg" or "suggested 100 lbs".
    Text(
        "suggested ${w(r.requiredBallast)}",
        color = UNDER,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
    )
}

/**
 * The per-screen and project total weight breakdown: panels, rigging, cables
 * and ballast per row, with the suggested ballast for under-ballasted rows and
 * any support warnings.
 */
@Composable
fun WeightBreakdownSection(
    rows: List<GearExportLists.UnitWeight>,
    metric: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // An empty list renders nothing at all, not even the heading, the derivation note or warnings.
    if (rows.isEmpty()) return
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Monospace digits keep the right-aligned numbers in each column lined up from row to row.
    val mono = MaterialTheme.typography.bodySmall.copy(
        fontSize = if (compact) 11.sp else 12.sp,
        fontFamily = FontFamily.Monospace
    )
    val header =
        MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold)
    // The project row sums every component, including requiredBallast, but the isTotal checks
    // below keep it from ever showing a suggested note, the asterisk or colored cells.
    val total = GearExportLists.UnitWeight(
        "PROJECT",
        rows.sumOf { it.panels },
        rows.sumOf { it.rigging },
        rows.sumOf { it.cables },
        rows.sumOf { it.ballast },
        rows.sumOf { it.requiredBallast }
    )

    // Binds metric so the result can be passed as ::w; for example 100.0 lbs gives 100 × 0.453592
    // = 45.3592, which roundToLong makes "45 kg", and the imperial branch gives "100 lbs".
    fun w(lbs: Double) = formatWeight(lbs, metric)

    // Each numeric cell takes an equal weight of 1, so the five value columns share the space left
    // after the title column.
    @Composable
    fun RowScope.cell(text: String, bold: Boolean = false, color: Color = Color.Unspecified) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            color = color,
            style = mono.copy(fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
        )
    }

    // Compact mode uses wider spacing because each entry there is two lines tall.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 4.dp)
    ) {
        Text("WEIGHT BREAKDOWN", color = muted, style = header)
        // Rows are told apart from the project row by reference identity (===), so a data row
        // whose values happen to equal the totals is still treated as a normal row.
        if (compact) {
            (rows + total).forEach { r ->
                val isTotal = r === total
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This inner row takes all spare width, which pushes the bold total to the
                        // far end of the headline.
                        Row(
                            Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                r.title,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontWeight =
                                    if (isTotal) { FontWeight.Bold } else { FontWeight.SemiBold }
                                )
                            )
                            // Only real rows can carry the note; the project row is excluded even
                            // if its summed figures would qualify.
                            if (!isTotal && r.underBallasted) {
                                UnderNote(r, ::w)
                            }
                        }
                        Text(
                            formatWeight(r.total, metric),
                            style = mono.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                    // The four components are folded into one muted line instead of separate
                    // columns, so nothing is colored here and weighed or under-ballasted values
                    // are flagged only by the headline note.
                    Text(
                        "Panels ${formatWeight(r.panels, metric)} · Rigging ${
                            formatWeight(
                                r.rigging,
                                metric
                            )
                        } · Cable ${formatWeight(r.cables, metric)} · Ballast ${
                            formatWeight(
                                r.ballast,
                                metric
                            )
                        }",
                        color = muted,
                        style = mono.copy(fontSize = 10.sp)
                    )
                }
            }
        } else {
            // The title column has weight 2 against 1 for each of the five value headers, giving
            // it 2 of 7 shares; data rows use the same weights so headers line up with their
            // cells.
            Row(verticalAlignment = Alignment.Top) {
                Text("SCREEN", Modifier.weight(2f), color = muted, style = header)
                listOf("PANELS", "RIGGING", "CABLE & SIGNAL", "BALLAST", "TOTAL").forEach {
                    Text(
                        it, Modifier.weight(1f), color = muted, style = header,
                        textAlign = TextAlign.End
                    )
                }
            }
            // Rigging and cable cells are colored when every item in them has
            // a weight in the inventory; the ballast cell is colored for an
            // under-ballasted row.
            (rows + total).forEach { r ->
                val isTotal = r === total
                // Computed once so the note, the ballast asterisk and the ballast color always
                // agree.
                val under = !isTotal && r.underBallasted
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier.weight(2f),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            r.title,
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontWeight =
                                if (isTotal) { FontWeight.Bold } else { FontWeight.Normal }
                            )
                        )
                        if (under) {
                            UnderNote(r, ::w)
                        }
                    }
                    // Primary marks a rigging or cable value that comes entirely from inventory
                    // weights rather than an estimate.
                    val real = MaterialTheme.colorScheme.primary
                    cell(formatWeight(r.panels, metric), isTotal, Color.Unspecified)
                    cell(
                        formatWeight(r.rigging, metric),
                        isTotal,
                        if (!isTotal && r.riggingWeighed) real else Color.Unspecified
                    )
                    cell(
                        formatWeight(r.cables, metric),
                        isTotal,
                        if (!isTotal && r.cablesWeighed) real else Color.Unspecified
                    )
                    // The asterisk repeats the under-ballast flag in text, so it stays visible
                    // apart from the color.
                    cell(
                        formatWeight(r.ballast, metric) + if (under) " *" else "",
                        isTotal,
                        if (under) UNDER else Color.Unspecified
                    )
                    // The total column is bold on every row, not just the project row.
                    cell(formatWeight(r.total, metric), true, Color.Unspecified)
                }
            }
        }
        // The derivation note, plus a flagged line for each support warning.
        val anyWeighed = rows.any { it.riggingWeighed || it.cablesWeighed }
        // The closing clause mentioning colored values is added only when some row has weighed
        // rigging or cables, which is the only case where colored cells appear.
        Text(
            "Ballast: the bags on the gear list. Suggested per ground stack. Indoor only; " +
                "outdoor needs a structural engineer. Rigging and cable are estimates " +
                "until every item in them has a weight in your inventory" +
                (if (anyWeighed) "; colored ones use your weights." else "."),
            color = muted, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp)
        )
        // Warnings from all rows are flattened in row order, one flagged line each; rows with none
        // add nothing.
        rows.flatMap { it.supportWarnings }.forEach { msg ->
            Text(
                "⚠ $msg",
                color = UNDER, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp)
            )
        }
    }
}
