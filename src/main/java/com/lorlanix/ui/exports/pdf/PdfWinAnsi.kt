/*
 * Turns Unicode strings into single-byte WinAnsi codes for PDF text and measures how wide that
 * text will be in one of the standard fonts. Both the string encoder and the width measurer map
 * each character through the same per-character lookup and skip any character it rejects, so the
 * measured width matches the bytes actually written. Widths come from two private 256-entry tables
 * indexed by the encoded byte, except for the Courier fonts, which use a fixed advance. The tables
 * are filled once, when the object is first initialized, and are read-only afterwards.
 */
package com.lorlanix.ui.exports.pdf

/**
 * Maps Unicode text to WinAnsiEncoding bytes (the standard fonts' native
 * encoding) and provides per-glyph widths for text measurement.
 *
 * Characters without a WinAnsi mapping are skipped rather than substituted.
 */
internal object PdfWinAnsi {

    /**
     * Encodes [text] to a WinAnsi byte string; unmappable characters are
     * dropped.
     */
    fun encode(text: String): ByteArray {
        // Each character yields at most one byte, so the text length is an upper bound on the
        // output size and the buffer never needs to grow.
        val out = ByteArray(text.length)
        // Serves as both the number of bytes kept so far and the next write index.
        var count = 0
        // This walks UTF-16 code units, so a character outside the Basic Multilingual Plane
        // arrives as two surrogates; neither half is mapped, and the character is dropped.
        for (ch in text) {
            val byte = encode(ch)
            // A negative result is the "no mapping" sentinel, so unmappable characters leave no
            // gap in the output.
            if (byte >= 0) {
                // Codes from 0x80 to 0xFF become negative Kotlin bytes, but the low eight bits,
                // which are what gets written, are kept.
                out[count++] = byte.toByte()
            }
        }
        // The output is trimmed only when something was dropped. For example, "a€✓" gives 0x61,
        // 0x80, and -1 for the check mark, so count is 2 and a two-byte copy is returned.
        return if (count == out.size) out else out.copyOf(count)
    }

    /** WinAnsi code for [ch], or -1 if it has none. */
    fun encode(ch: Char): Int {
        val code = ch.code
        // ASCII and Latin-1 from 0xA0 upward pass through unchanged. NUL is excluded because the
        // range starts at 0x01, so it returns -1.
        if (code in 0x01..0x7F || code in 0xA0..0xFF) return code
        // The only remaining outputs are the 0x80–0x9F slots, reached from scattered Unicode
        // punctuation and letters. Codes 0x81, 0x8D, 0x8F, 0x90 and 0x9D have no source here, and
        // the C1 control characters U+0080–U+009F themselves map to -1.
        return when (code) {
            0x20AC -> 0x80 // euro
            0x201A -> 0x82
            0x0192 -> 0x83
            0x201E -> 0x84
            0x2026 -> 0x85
            0x2020 -> 0x86
            0x2021 -> 0x87
            0x02C6 -> 0x88
            0x2030 -> 0x89
            0x0160 -> 0x8A
            0x2039 -> 0x8B
            0x0152 -> 0x8C
            0x017D -> 0x8E
            // The curly single and double quotes land on 0x91–0x94, so typographic quotes survive
            // encoding instead of being dropped.
            0x2018 -> 0x91
            0x2019 -> 0x92
            0x201C -> 0x93
            0x201D -> 0x94
            0x2022 -> 0x95
            0x2013 -> 0x96
            0x2014 -> 0x97
            0x02DC -> 0x98 // small tilde
            0x2122 -> 0x99
            0x0161 -> 0x9A
            0x203A -> 0x9B
            0x0153 -> 0x9C
            0x017E -> 0x9E
            0x0178 -> 0x9F
            else -> -1
        }
    }

    /**
     * Layout width of [text] in points at [size].
     */
    fun widthPoint(text: String, size: Float, font: PdfFont): Float {
        // Widths are summed in thousandths of the font size and scaled only once at the end.
        var units = 0
        for (ch in text) {
            val byte = encode(ch)
            // Skipping exactly the characters that encode(String) drops keeps the measurement
            // consistent with the encoded bytes.
            if (byte < 0) continue
            // This `when` is used as a value with no else branch, so adding a PdfFont case will
            // not compile until a branch is added here.
            units += when (font) {
                // The Courier fonts are monospaced, so every encodable character counts 600 units
                // whatever its code.
                PdfFont.COURIER, PdfFont.COURIER_BOLD -> 600
                // Indexing by the encoded byte keeps the lookup within 0..255. Slots the table
                // never sets, such as control codes and 0x7F, read as zero width.
                PdfFont.HELVETICA -> HELVETICA[byte]
                PdfFont.HELVETICA_BOLD -> HELVETICA_BOLD[byte]
            }
        }
        // This converts thousandths of an em to points. For example, "Hi" in Helvetica at size 12
        // is (722 + 222) × 0.001 × 12 = 11.328.
        return units * 0.001f * size
    }

    // Glyph widths in 1/1000 text-space units for WinAnsi codes 0-255.
    // Unmapped and control slots are 0.
    private val HELVETICA = IntArray(256).apply {
        set(32, 278); set(33, 278); set(34, 355); set(35, 556); set(36, 556)
        set(37, 889); set(38, 667); set(39, 191); set(40, 333); set(41, 333)
        set(42, 389); set(43, 584); set(44, 278); set(45, 333); set(46, 278)
        set(47, 278); set(48, 556); set(49, 556); set(50, 556); set(51, 556)
        set(52, 556); set(53, 556); set(54, 556); set(55, 556); set(56, 556)
        set(57, 556); set(58, 278); set(59, 278); set(60, 584); set(61, 584)
        set(62, 584); set(63, 556); set(64, 1015); set(65, 667); set(66, 667)
        set(67, 722); set(68, 722); set(69, 667); set(70, 611); set(71, 778)
        set(72, 722); set(73, 278); set(74, 500); set(75, 667); set(76, 556)
        set(77, 833); set(78, 722); set(79, 778); set(80, 667); set(81, 778)
        set(82, 722); set(83, 667); set(84, 611); set(85, 722); set(86, 667)
        set(87, 944); set(88, 667); set(89, 667); set(90, 611); set(91, 278)
        set(92, 278); set(93, 278); set(94, 469); set(95, 556); set(96, 333)
        set(97, 556); set(98, 556); set(99, 500); set(100, 556); set(101, 556)
        set(102, 278); set(103, 556); set(104, 556); set(105, 222); set(106, 222)
        set(107, 500); set(108, 222); set(109, 833); set(110, 556); set(111, 556)
        set(112, 556); set(113, 556); set(114, 333); set(115, 500); set(116, 278)
        set(117, 556); set(118, 500); set(119, 722); set(120, 500); set(121, 500)
        set(122, 500); set(123, 334); set(124, 260); set(125, 334); set(126, 584)
        set(128, 556); set(130, 222); set(131, 556); set(132, 333); set(133, 1000)
        set(134, 556); set(135, 556); set(136, 333); set(137, 1000); set(138, 667)
        set(139, 333); set(140, 1000); set(142, 611); set(145, 222); set(146, 222)
        set(147, 333); set(148, 333); set(149, 350); set(150, 556); set(151, 1000)
        set(152, 333); set(153, 1000); set(154, 500); set(155, 333); set(156, 944)
        set(158, 500); set(159, 667); set(160, 278); set(161, 333); set(162, 556)
        set(163, 556); set(164, 556); set(165, 556); set(166, 260); set(167, 556)
        set(168, 333); set(169, 737); set(170, 370); set(171, 556); set(172, 584); set(173, 333)
        set(174, 737); set(175, 333); set(176, 400); set(177, 584); set(178, 333)
        set(179, 333); set(180, 333); set(181, 556); set(182, 537); set(183, 278)
        set(184, 333); set(185, 333); set(186, 365); set(187, 556); set(188, 834)
        set(189, 834); set(190, 834); set(191, 611); set(192, 667); set(193, 667)
        set(194, 667); set(195, 667); set(196, 667); set(197, 667); set(198, 1000)
        set(199, 722); set(200, 667); set(201, 667); set(202, 667); set(203, 667)
        set(204, 278); set(205, 278); set(206, 278); set(207, 278); set(208, 722)
        set(209, 722); set(210, 778); set(211, 778); set(212, 778); set(213, 778)
        set(214, 778); set(215, 584); set(216, 778); set(217, 722); set(218, 722)
        set(219, 722); set(220, 722); set(221, 667); set(222, 667); set(223, 611)
        set(224, 556); set(225, 556); set(226, 556); set(227, 556); set(228, 556)
        set(229, 556); set(230, 889); set(231, 500); set(232, 556); set(233, 556)
        set(234, 556); set(235, 556); set(236, 278); set(237, 278); set(238, 278)
        set(239, 278); set(240, 556); set(241, 556); set(242, 556); set(243, 556)
        set(244, 556); set(245, 556); set(246, 556); set(247, 584); set(248, 611)
        set(249, 556); set(250, 556); set(251, 556); set(252, 556); set(253, 500)
        set(254, 556); set(255, 500)
    }

    /**
     * This table uses the same layout as HELVETICA, with the same unset slots: 0–31, 127, 129,
     * 141, 143, 144 and 157. The last five are codes that encode never produces. Bold values
     * differ mostly for lowercase letters and punctuation.
     */
    private val HELVETICA_BOLD = IntArray(256).apply {
        set(32, 278); set(33, 333); set(34, 474); set(35, 556); set(36, 556)
        set(37, 889); set(38, 722); set(39, 238); set(40, 333); set(41, 333)
        set(42, 389); set(43, 584); set(44, 278); set(45, 333); set(46, 278)
        set(47, 278); set(48, 556); set(49, 556); set(50, 556); set(51, 556)
        set(52, 556); set(53, 556); set(54, 556); set(55, 556); set(56, 556)
        set(57, 556); set(58, 333); set(59, 333); set(60, 584); set(61, 584)
        set(62, 584); set(63, 611); set(64, 975); set(65, 722); set(66, 722)
        set(67, 722); set(68, 722); set(69, 667); set(70, 611); set(71, 778)
        set(72, 722); set(73, 278); set(74, 556); set(75, 722); set(76, 611)
        set(77, 833); set(78, 722); set(79, 778); set(80, 667); set(81, 778)
        set(82, 722); set(83, 667); set(84, 611); set(85, 722); set(86, 667)
        set(87, 944); set(88, 667); set(89, 667); set(90, 611); set(91, 333)
        set(92, 278); set(93, 333); set(94, 584); set(95, 556); set(96, 333)
        set(97, 556); set(98, 611); set(99, 556); set(100, 611); set(101, 556)
        set(102, 333); set(103, 611); set(104, 611); set(105, 278); set(106, 278)
        set(107, 556); set(108, 278); set(109, 889); set(110, 611); set(111, 611)
        set(112, 611); set(113, 611); set(114, 389); set(115, 556); set(116, 333)
        set(117, 611); set(118, 556); set(119, 778); set(120, 556); set(121, 556)
        set(122, 500); set(123, 389); set(124, 280); set(125, 389); set(126, 584)
        set(128, 556); set(130, 278); set(131, 556); set(132, 500); set(133, 1000)
        set(134, 556); set(135, 556); set(136, 333); set(137, 1000); set(138, 667)
        set(139, 333); set(140, 1000); set(142, 611); set(145, 278); set(146, 278)
        set(147, 500); set(148, 500); set(149, 350); set(150, 556); set(151, 1000)
        set(152, 333); set(153, 1000); set(154, 556); set(155, 333); set(156, 944)
        set(158, 500); set(159, 667); set(160, 278); set(161, 333); set(162, 556)
        set(163, 556); set(164, 556); set(165, 556); set(166, 280); set(167, 556)
        set(168, 333); set(169, 737); set(170, 370); set(171, 556); set(172, 584); set(173, 333)
        set(174, 737); set(175, 333); set(176, 400); set(177, 584); set(178, 333)
        set(179, 333); set(180, 333); set(181, 611); set(182, 556); set(183, 278)
        set(184, 333); set(185, 333); set(186, 365); set(187, 556); set(188, 834)
        set(189, 834); set(190, 834); set(191, 611); set(192, 722); set(193, 722)
        set(194, 722); set(195, 722); set(196, 722); set(197, 722); set(198, 1000)
        set(199, 722); set(200, 667); set(201, 667); set(202, 667); set(203, 667)
        set(204, 278); set(205, 278); set(206, 278); set(207, 278); set(208, 722)
        set(209, 722); set(210, 778); set(211, 778); set(212, 778); set(213, 778)
        set(214, 778); set(215, 584); set(216, 778); set(217, 722); set(218, 722)
        set(219, 722); set(220, 722); set(221, 667); set(222, 667); set(223, 611)
        set(224, 556); set(225, 556); set(226, 556); set(227, 556); set(228, 556)
        set(229, 556); set(230, 889); set(231, 556); set(232, 556); set(233, 556)
        set(234, 556); set(235, 556); set(236, 278); set(237, 278); set(238, 278)
        set(239, 278); set(240, 611); set(241, 611); set(242, 611); set(243, 611)
        set(244, 611); set(245, 611); set(246, 611); set(247, 584); set(248, 611)
        set(249, 611); set(250, 611); set(251, 611); set(252, 611); set(253, 556)
        set(254, 611); set(255, 556)
    }
}
