/*
 * Result of a breakout PDF export: the produced PDF files and the failed breakouts.
 */
package com.lorlanix.ui.exports.pdf

class BreakoutPdfResult(
    val files: List<ExportedPdf>,
    val failedBreakouts: List<String>,
)
