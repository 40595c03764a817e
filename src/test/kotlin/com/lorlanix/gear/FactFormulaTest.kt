/*
 * Tests the formula evaluator over a map of named facts. It covers arithmetic precedence,
 * parentheses and functions, and the error texts that check returns for bad input.
 */
package com.lorlanix.gear

import com.lorlanix.gear.rules.FactFormula
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class FactFormulaTest {
    /**
     * Lookup uses the whole name, so a name containing a colon resolves as one fact.
     */
    private val facts = mapOf("tiles" to 10.0, "columns" to 10.0, "processors:Brompton" to 3.0)
    private val lookup: (String) -> Double? = { facts[it] }

    @Test
    fun evaluatesPrecedenceParenthesesFunctionsAndNamedFacts() {
        // 2 + 3 × (10 − 4) / 2 = 11
        assertEquals(11.0, FactFormula.evaluate("2 + 3 * (tiles - 4) / 2", lookup))
        // max(ceil(2.5), 2) + 3 − |−3| = 3
        assertEquals(3.0, FactFormula.evaluate("max(ceil(columns / 4), 2) + processors:Brompton - abs(-3)", lookup))
    }

    @Test
    fun reportsMalformedFormulas() {
        // With columns at 10, the divisor columns − 10 is 0.
        assertEquals("Divides by zero", FactFormula.check("tiles / (columns - 10)", lookup))
        assertEquals("Unknown fact \"rigs\"", FactFormula.check("rigs + 1", lookup))
        assertEquals("Missing )", FactFormula.check("(tiles + 1", lookup))
        assertEquals("Unknown function sqrt", FactFormula.check("sqrt(tiles)", lookup))
        assertEquals("Unexpected \"2\"", FactFormula.check("1 2", lookup))
        assertEquals("Formula nests deeper than 24 levels", FactFormula.check("(".repeat(30) + "1" + ")".repeat(30), lookup))
        // max with no arguments evaluates to null instead of giving a number.
        assertNull(FactFormula.evaluate("max()", lookup))
    }
}
