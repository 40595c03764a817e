/*
 * Builds two desktop pointer icons, a paint roller and a pencil, by drawing shapes into an ARGB
 * image and wrapping an AWT custom cursor in a Compose PointerIcon. Each is built lazily on first
 * use and then cached. Both take the same path: ask the toolkit for its preferred cursor size,
 * scale the graphics so 32-unit design coordinates fill that size, draw, then convert the hotspot
 * to scaled pixels. Any exception along the way gives the crosshair instead.
 */
package com.lorlanix.ui

import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor as AwtCursor
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.Point
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

/** Real pointer icon on desktop: a paint roller drawn into an AWT image and installed as a
 *  [java.awt.Cursor]. The raster is drawn at the system's cursor size ([Toolkit.getBestCursorSize])
 *  so it isn't blurry on HiDPI; falls back to the crosshair if the cursor can't be created. */
internal val PaintRollerPointerIcon: PointerIcon by lazy {
    // Wrapping the whole build means a throw from the toolkit, the image or the drawing still
    // yields a usable icon.
    runCatching {
        val tk: Toolkit = Toolkit.getDefaultToolkit()
        val BaseW = 32
        val BaseH = 32
        val best: Dimension = tk.getBestCursorSize(BaseW, BaseH)
        // AWT reports 0x0 when custom cursors are unsupported; falling back to 32x32 keeps the
        // image size positive, since a zero-width image cannot be created.
        val size: Dimension = if (best.width <= 0) Dimension(BaseW, BaseH) else best

        // Draw in base-32 coordinates and scale the Graphics2D up to the cursor size the OS reports,
        // so the outline stays crisp on HiDPI.

        val img: BufferedImage = BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB)
        val g: Graphics2D = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // The scale comes from the width alone and is applied to both axes, so shapes keep their
        // proportions. For example, a 64x64 cursor gives k = 2.0, and the point (28, 14) lands at
        // pixel (56, 28).
        val k: Double = size.width / BaseW.toDouble()
        g.scale(k, k)

        val dark: Color = Color(20, 20, 24)

        // 1) Frame: the bent arm from the sleeve down to the handle, a white line with a dark outline.
        g.stroke = BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = dark
        // The 4-unit dark line goes down first and the 2-unit white line is drawn over it, which
        // leaves a 1-unit dark edge on each side. Swapping the order would hide the white.
        g.drawPolyline(intArrayOf(24, 28, 28, 16, 16), intArrayOf(7, 7, 14, 14, 21), 5)
        g.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Color.WHITE
        g.drawPolyline(intArrayOf(24, 28, 28, 16, 16), intArrayOf(7, 7, 14, 14, 21), 5)

        // 2) Handle: a dark rounded bar with a lighter inner core.
        val handle: RoundRectangle2D.Double = RoundRectangle2D.Double(13.0, 20.0, 6.0, 11.0, 3.0, 3.0)
        g.color = dark
        g.fill(handle)
        g.color = Color(190, 150, 255)
        // The core is inset by 1 unit on every side of the handle: x runs 14..18 inside 13..19,
        // and y runs 21..30 inside 20..31.
        g.fill(RoundRectangle2D.Double(14.0, 21.0, 4.0, 9.0, 2.0, 2.0))

        // 3) The sleeve: a white rounded bar with a dark outline.
        val sleeve: RoundRectangle2D.Double = RoundRectangle2D.Double(2.0, 2.0, 23.0, 10.0, 4.0, 4.0)
        g.color = Color.WHITE
        // The sleeve is drawn last, so it covers the frame's starting point at (24, 7), which lies
        // inside the sleeve's 2..25 by 2..12 box.
        g.fill(sleeve)
        g.stroke = BasicStroke(1.6f)
        g.color = dark
        g.draw(sleeve)

        g.dispose()

        // Hotspot = the middle of the sleeve, scaled to cursor pixels. The bitmap is already drawn at
        // the device's own cursor size ([size]), so it is handed to the cursor as-is and the hotspot is
        // pre-multiplied by the same factor the outline was scaled by (`k`).
        val hotX: Int = (13 * k).toInt()
        val hotY: Int = (7 * k).toInt()
        val awt: AwtCursor = tk.createCustomCursor(img, Point(hotX, hotY), "paint-roller")
        PointerIcon(awt)
    }.getOrElse { PointerIcon.Crosshair }
}

/** A small hand-drawn pencil: yellow body, wood tip and pink eraser, inked with a dark outline and a
 *  dot at the tip. Same build-once-via-AWT-image approach as the roller, so it stays crisp on HiDPI;
 *  falls back to the crosshair if the cursor can't be created. */
internal val PencilPointerIcon: PointerIcon by lazy {
    runCatching {
        val tk: Toolkit = Toolkit.getDefaultToolkit()
        val baseW: Int = 32
        val baseH: Int = 32
        val best: Dimension = tk.getBestCursorSize(baseW, baseH)
        val size: Dimension = if (best.width <= 0) Dimension(baseW, baseH) else best

        val img: BufferedImage = BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB)
        val g: Graphics2D = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // The factor is the same one as for the roller, so the design coordinates below map the
        // same way.
        val k: Double = size.width / baseW.toDouble()
        g.scale(k, k)

        val ink: Color = Color(20, 20, 24)
        // The pencil tip, bottom-left; also the hotspot.
        val tipX: Double = 3.0
        // (3, 29) is the apex of the wood triangle, so clicks register exactly where the point is
        // drawn.
        val tipY: Double = 29.0

        // The body shares its edge (8,22)-(12,26) with the wood and its edge (24,6)-(28,10) with
        // the eraser, so the three pieces meet without gaps.
        val body: Path2D.Double = Path2D.Double().apply {
            moveTo(8.0, 22.0)
            lineTo(24.0, 6.0)
            lineTo(28.0, 10.0)
            lineTo(12.0, 26.0)
            closePath()
        }
        val wood: Path2D.Double = Path2D.Double().apply {
            moveTo(8.0, 22.0)
            lineTo(12.0, 26.0)
            lineTo(3.0, 29.0)
            closePath()
        }
        val eraser: Path2D.Double = Path2D.Double().apply {
            moveTo(24.0, 6.0)
            lineTo(26.0, 4.0)
            lineTo(30.0, 8.0)
            lineTo(28.0, 10.0)
            closePath()
        }

        // Fills with a consistent ink outline on top.
        g.stroke = BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Color(255, 200, 60) // yellow body
        g.fill(body)
        g.color = ink
        g.draw(body)
        g.color = Color(240, 215, 170) // wood tip
        g.fill(wood)
        g.color = ink
        g.draw(wood)
        g.color = Color(240, 120, 140) // pink eraser
        g.fill(eraser)
        g.color = ink
        g.draw(eraser)
        g.color = ink
        // This circle is centred near (3.3, 28.8), right at the tip.
        g.fill(Ellipse2D.Double(2.0, 27.5, 2.6, 2.6)) // graphite tip dot
        g.dispose()

        val awt: AwtCursor = tk.createCustomCursor(
            img,
            Point(
                (tipX * k).toInt(), // hotspot at the pencil tip
                (tipY * k).toInt(),
            ),
            "pencil",
        )
        PointerIcon(awt)
    }.getOrElse { PointerIcon.Crosshair }
}
