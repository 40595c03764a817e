/*
 * Named PDF output pairing a file name with its bytes.
 */
package com.lorlanix.ui.exports.pdf

class ExportedPdf(
    val fileName: String,
    val bytes: ByteArray,
)
