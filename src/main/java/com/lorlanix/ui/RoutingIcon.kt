/*
 * Draws a picker of eight tappable tiles, one per wiring routing mode, each showing a 3-by-2 grid
 * with a polyline through the cell centres in that mode's visiting order, a filled start dot and
 * an arrow on every segment. RouteDirectionIconPicker walks routingModeIconOrderList, picks
 * highlight or muted colours by comparing each mode with selected, and passes the mode to
 * drawRoutingIcon inside a Canvas. drawRoutingIcon gets its visiting order from getIconCellOrder.
 * A tap only calls onSelect, so the caller owns the selection and must pass the new mode back as
 * selected for the highlight to move.
 */
package com.lorlanix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 8 个路由方向在 picker 中的显示顺序。
 */
val routingModeIconOrderList = listOf(
    com.lorlanix.models.WiringRoutingMode.TL_COL_MAJOR,
    com.lorlanix.models.WiringRoutingMode.TL_ROW_MAJOR,
    com.lorlanix.models.WiringRoutingMode.TR_COL_MAJOR,
    com.lorlanix.models.WiringRoutingMode.TR_ROW_MAJOR,
    com.lorlanix.models.WiringRoutingMode.BL_COL_MAJOR,
    com.lorlanix.models.WiringRoutingMode.BL_ROW_MAJOR,
    com.lorlanix.models.WiringRoutingMode.BR_COL_MAJOR,
    com.lorlanix.models.WiringRoutingMode.BR_ROW_MAJOR,
)

/**
 * 4 角 × 2 起点方向 = 8 个路由方向，每个方向都有独立的 picker icon。
 *   - COL = 列优先：沿起始列走完 → 下一列
 *   - ROW = 行优先：沿起始行走完 → 下一行
 * 4 个对角每对都是 180° 旋转对称。
 */
private fun getIconCellOrder(mode: com.lorlanix.models.WiringRoutingMode): List<Pair<Int, Int>> =
    when (mode) {
        // Each pair is (column, row), with columns 0..2 running left to right and rows 0..1
        // running top to bottom, matching the destructuring in drawRoutingIcon. For example,
        // TL_COL_MAJOR goes (0,0)→(0,1), down column 0, then moves to column 1. Each list names
        // all six cells once. The when has no else branch, so it must cover every enum value.
        com.lorlanix.models.WiringRoutingMode.TL_COL_MAJOR -> listOf(0 to 0, 0 to 1, 1 to 0, 1 to 1, 2 to 0, 2 to 1)
        com.lorlanix.models.WiringRoutingMode.TL_ROW_MAJOR -> listOf(0 to 0, 1 to 0, 2 to 0, 0 to 1, 1 to 1, 2 to 1)
        com.lorlanix.models.WiringRoutingMode.TR_COL_MAJOR -> listOf(2 to 0, 2 to 1, 1 to 0, 1 to 1, 0 to 0, 0 to 1)
        com.lorlanix.models.WiringRoutingMode.TR_ROW_MAJOR -> listOf(2 to 0, 1 to 0, 0 to 0, 2 to 1, 1 to 1, 0 to 1)
        com.lorlanix.models.WiringRoutingMode.BL_COL_MAJOR -> listOf(0 to 1, 0 to 0, 1 to 1, 1 to 0, 2 to 1, 2 to 0)
        com.lorlanix.models.WiringRoutingMode.BL_ROW_MAJOR -> listOf(0 to 1, 1 to 1, 2 to 1, 0 to 0, 1 to 0, 2 to 0)
        com.lorlanix.models.WiringRoutingMode.BR_COL_MAJOR -> listOf(2 to 1, 2 to 0, 1 to 1, 1 to 0, 0 to 1, 0 to 0)
        com.lorlanix.models.WiringRoutingMode.BR_ROW_MAJOR -> listOf(2 to 1, 1 to 1, 0 to 1, 2 to 0, 1 to 0, 0 to 0)
    }

/** 在 DrawScope 里画布线图标：3×2 网格 + routing 序列折线 + 起点圆 + 方向箭头。 */
private fun DrawScope.drawRoutingIcon(
    mode: com.lorlanix.models.WiringRoutingMode,
    lineColor: Color,
    cellFill: Color,
) {
    val iCols = 3
    val iRows = 2
    // With the 42×30 dp drawing area the picker gives each Canvas, a cell is 14 dp wide and 15 dp
    // tall.
    val cW = size.width / iCols
    val cH = size.height / iRows
    // The inset is taken from the smaller cell side, so the gaps stay equal both ways; with a 14
    // dp cell it is about 1.8 dp.
    val pad = (min(cW, cH) * 0.13f)
    val cr = CornerRadius(2.dp.toPx(), 2.dp.toPx())

    // 1. 单元格底色（淡填充，让用户一眼看到这是「6 槽」）
    for (r in 0 until iRows) for (c in 0 until iCols) {
        drawRoundRect(
            color = cellFill,
            topLeft = Offset(c * cW + pad, r * cH + pad),
            size = Size(cW - pad * 2, cH - pad * 2),
            cornerRadius = cr,
        )
    }

    // 2. routing 序列连线（用 cell 中心点连成折线）
    val ord = getIconCellOrder(mode)
    // A centre is (c + 0.5) × cell size; for cell (2,1) at 42×30 dp that is (35 dp, 22.5 dp). The
    // order list must not be empty, because centers[0] is read directly.
    val centers = ord.map { (c, r) -> Offset((c + 0.5f) * cW, (r + 0.5f) * cH) }
    val path = Path().apply {
        moveTo(centers[0].x, centers[0].y)
        centers.drop(1).forEach { lineTo(it.x, it.y) }
    }
    // Stroke width 1.7 is in raw pixels, while the corner radius above is converted from dp.
    drawPath(
        path = path,
        color = lineColor,
        style = Stroke(width = 1.7f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
    // 起点圆（实心）
    drawCircle(color = lineColor, radius = min(cW, cH) * 0.12f, center = centers[0])

    // 3. 每段中间一个方向箭头（小三角）
    val arrowSize = min(cW, cH) * 0.14f
    // There is one arrow per consecutive pair of cells, so six cells give five arrows.
    for (i in 0 until centers.size - 1) {
        val a = centers[i]
        val b = centers[i + 1]
        val mid = Offset((a.x + b.x) / 2f, (a.y + b.y) / 2f)
        // 单位方向
        val dx = b.x - a.x
        val dy = b.y - a.y
        // The 0.001 floor keeps the division defined if two consecutive centres ever coincide.
        val len = max(0.001f, sqrt(dx * dx + dy * dy))
        val ux = dx / len
        val uy = dy / len
        // 三角垂直方向
        val px = -uy
        val py = ux
        // The tip sits arrowSize ahead of the midpoint along the unit direction. The two base
        // corners sit half an arrowSize behind it and 0.45 arrowSize to each side along the
        // perpendicular (-uy, ux). For a rightward segment u = (1,0), so the tip is at mid + (s,
        // 0) and the corners are at mid + (-0.5s, ±0.45s).
        val tip = Offset(mid.x + ux * arrowSize, mid.y + uy * arrowSize)
        val left = Offset(mid.x - ux * arrowSize * 0.5f + px * arrowSize * 0.45f, mid.y - uy * arrowSize * 0.5f + py * arrowSize * 0.45f)
        val right = Offset(mid.x - ux * arrowSize * 0.5f - px * arrowSize * 0.45f, mid.y - uy * arrowSize * 0.5f - py * arrowSize * 0.45f)
        val triPath = Path().apply {
            moveTo(tip.x, tip.y)
            lineTo(left.x, left.y)
            lineTo(right.x, right.y)
            close()
        }
        drawPath(path = triPath, color = lineColor)
    }
}

/**
 * Tiles wrap onto new rows when the width runs out, with 6 dp gaps both ways, in the fixed order
 * of routingModeIconOrderList.
 */
@Composable
fun RouteDirectionIconPicker(
    selected: com.lorlanix.models.WiringRoutingMode,
    onSelect: (com.lorlanix.models.WiringRoutingMode) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (mode in routingModeIconOrderList) {
            val isActive = selected == mode
            // The active tile uses fixed purple tones; inactive tiles take translucent theme
            // colours, so they follow light and dark schemes.
            val lineColor = if (isActive) Color(0xFF9B6FFF) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            val cellFill = if (isActive) Color(0xFF6B4FCC).copy(alpha = 0.18f)
                           else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)
            // Modifier order matters here. Clip comes before background so the fill is rounded,
            // and clickable comes before padding so the whole tile, padding included, is tappable.
            // Size comes after padding, so the drawing area is exactly 42×30 dp inside a 52×40 dp
            // tile.
            Canvas(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (isActive) Color(0xFF6B4FCC).copy(alpha = 0.18f)
                        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                    )
                    .border(
                        if (isActive) 1.5.dp else 0.5.dp,
                        if (isActive) Color(0xFF9B6FFF).copy(alpha = 0.8f)
                        else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                        RoundedCornerShape(8.dp)
                    )
                    .clickable { onSelect(mode) }
                    .padding(5.dp)
                    .size(42.dp, 30.dp)
            ) {
                drawRoutingIcon(mode, lineColor, cellFill)
            }
        }
    }
}
