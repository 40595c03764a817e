/*
 * Draws one labelled value as a small rounded tile for the summary's stat rows: the upper-cased
 * label sits small and bold above the value, which is bold monospace. Each line is held to a
 * single line, so long text is cut off instead of wrapping and every chip keeps the same height.
 */
package com.lorlanix.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One stat of the stats card: the upper-cased [label] over its [value]. */
@Composable
fun StatChip(label: String, value: String, modifier: Modifier = Modifier) {
    // Clip comes before background so the half-transparent fill is cut to the 8 dp corners, and
    // padding comes last so it sits inside the fill.
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(
            label.uppercase(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold)
        )
        Text(
            value,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        )
    }
}
