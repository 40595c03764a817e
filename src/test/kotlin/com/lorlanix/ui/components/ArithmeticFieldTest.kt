package com.lorlanix.ui.components

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** What the arithmetic text fields read from typed text. */
class ArithmeticFieldTest {
    @Test
    fun `products bind tighter than sums and chains run left to right`() {
        assertEquals(14.0, evalArithmeticExpr("2+3*4"))
        assertEquals(5.0, evalArithmeticExpr("8-2-1"))
        assertEquals(20.0, evalArithmeticExpr("(2+3)×4"))
        assertEquals(2.5, evalArithmeticExpr("5÷2"))
        // A minus after an operator is the operand's sign, not a subtraction.
        assertEquals(-6.0, evalArithmeticExpr("2*-3"))
    }

    @Test
    fun `division by zero and stray characters give no value`() {
        assertNull(evalArithmeticExpr("1/0"))
        assertNull(evalArithmeticExpr("12a"))
        assertNull(evalArithmeticExpr("(2+3"))
    }

    @Test
    fun `whole-number fields round the result`() {
        assertEquals(4, evalArithmeticExprInt("7/2"))
        assertEquals(6, evalArithmeticExprInt("3x2"))
    }
}
