package com.lorlanix.inventory

import com.lorlanix.models.InventoryEntry

/**
 * Reads an inventory CSV whose first row names the columns: Name, Category, In Stock, Cases,
 * Notes, Weight (lbs), in any order (names match ignoring case, spaces and punctuation; only Name
 * is required). Keys are the item names as written. A blank In Stock cell gives an entry whose
 * stock isn't known; a blank weight gives none.
 */
object InventoryCsvParser {

    fun parseCSV(text: String): Map<String, InventoryEntry> {
        val rows = rows(text.removePrefix("\uFEFF"))
        val header = rows.firstOrNull() ?: return emptyMap()
        val cols = header.map { it.lowercase().filter(Char::isLetterOrDigit) }
        val nameCol = cols.indexOf("name")
        if (nameCol < 0) return emptyMap()
        val result = LinkedHashMap<String, InventoryEntry>()
        for (row in rows.drop(1)) {
            fun cell(col: String): String = row.getOrNull(cols.indexOf(col))?.trim().orEmpty()
            val name = row.getOrNull(nameCol)?.trim().orEmpty()
            if (name.isEmpty()) continue
            // "12" and "12.0" both read as 12; a blank or unreadable count means the stock isn't known.
            val stock = cell("instock").toDoubleOrNull()?.toInt()
            result[name] = InventoryEntry(
                inStock = stock ?: 0,
                category = cell("category"),
                notes = cell("notes"),
                cases = cell("cases").toDoubleOrNull()?.toInt() ?: 0,
                stockKnown = stock != null,
                weightLbs = cell("weightlbs").toDoubleOrNull(),
            )
        }
        return result
    }

    /** Splits CSV text into rows of cells; quoted cells may hold commas, line breaks and "" for a quote. */
    private fun rows(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                c == '"' && (quoted || cell.isEmpty()) -> quoted = !quoted
                quoted -> cell.append(c)
                c == ',' -> { row.add(cell.toString()); cell.clear() }
                c == '\n' || c == '\r' -> {
                    if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                    row.add(cell.toString()); cell.clear()
                    // Blank lines are skipped.
                    if (row.any { it.isNotBlank() }) rows.add(row)
                    row = mutableListOf()
                }
                else -> cell.append(c)
            }
            i++
        }
        row.add(cell.toString())
        if (row.any { it.isNotBlank() }) rows.add(row)
        return rows
    }
}
