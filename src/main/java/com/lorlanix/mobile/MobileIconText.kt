/*
 * Draws a decorative icon beside a text label in one row, tinting both with the same color.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun IconLabel(
    icon: ImageVector,
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    iconSize: Int = 14,
) {
    // Items sit 4 dp apart and are centred vertically, which aligns the icon with the middle of
    // the text.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null contentDescription, accessibility services skip the icon; iconSize counts in
        // dp, so the default 14 gives a 14 dp square.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize.dp),
            tint = color,
        )
        Text(
            text = text,
            color = color,
            style = style,
        )
    }
}
