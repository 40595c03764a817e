package com.lorlanix.ui.exports.pdf

/** A deduplicated image XObject reference handed out by [PdfDocWriter.addImage]. */
internal class PdfImage(val objNum: Int, val width: Int, val height: Int)
