/*
 * Evaluates arithmetic formulas over named numeric facts in a single recursive-descent pass,
 * computing values while parsing instead of building a tree. sum handles + and -, term handles *
 * and /, and atom handles numbers, parentheses, unary minus, fact names and function calls. They
 * share a cursor and a nesting counter held in parse's closure. evaluate and check both run parse
 * and differ only in the result: evaluate gives the value or null, and check gives null or the
 * error message.
 */
package com.lorlanix.gear.rules

/**
 * A small arithmetic engine over the scene's numeric facts.
 *
 *   focalMm / 25
 *   max(active_z, 150)
 *
 * Hand-rolled and tiny: numbers, the four operators, parentheses, unary minus, and a
 * handful of functions. No eval, no scripting — just arithmetic over named values.
 */
object FactFormula {
    /** Thrown for any malformed formula. */
    class Error(msg: String) : Exception(msg)

    /** Longest formula we'll accept, and deepest nesting. */
    const val MAX_LENGTH = 400
    /**
     * Counts the current nesting of atom calls. Each parenthesis, unary minus and function
     * argument adds one level.
     */
    const val MAX_DEPTH = 24

    /** Evaluate against a fact lookup, or null when the formula is malformed / a value is missing. */
    fun evaluate(expr: String, facts: (String) -> Double?): Double? = try {
        // Any Throwable becomes null, so a missing fact, a syntax error and a division by zero all
        // look the same to the caller.
        parse(expr, facts)
    } catch (_: Throwable) {
        null
    }

    /** Returns null when the formula evaluates, otherwise the error message. */
    fun check(expr: String, facts: (String) -> Double?): String? = try {
        parse(expr, facts); null
    } catch (e: Throwable) {
        // Used when the thrown exception carries no message.
        e.message ?: "Can't read this formula"
    }

    private fun parse(expr: String, facts: (String) -> Double?): Double {
        if (expr.length > MAX_LENGTH) throw Error("Formula is longer than $MAX_LENGTH characters")
        var i = 0
        val s = expr
        var depth = 0

        fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun peek(): Char? { ws(); return s.getOrNull(i) }

        // Assigned at the end of parse so that atom can recurse into sum for parentheses and
        // arguments before sum is declared.
        lateinit var exprFn: () -> Double
        fun atom(): Double {
            depth++
            if (depth > MAX_DEPTH) throw Error("Formula nests deeper than $MAX_DEPTH levels")
            // The finally block decrements depth, so the limit applies to the current nesting, not
            // to the total number of atoms.
            try {
            val c = peek() ?: throw Error("Formula ends early")
            return when {
                c == '(' -> { i++; val v = exprFn(); if (peek() != ')') throw Error("Missing )"); i++; v }
                // Unary minus binds tighter than * and /, so -2*3 is read as (-2)*3.
                c == '-' -> { i++; -atom() }
                c.isDigit() || c == '.' -> {
                    val st = i
                    while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
                    s.substring(st, i).toDoubleOrNull() ?: throw Error("Bad number")
                }
                c.isLetter() || c == '_' -> {
                    val st = i
                    // Names may contain ':' after their first character.
                    while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_' || s[i] == ':')) i++
                    val name = s.substring(st, i)
                    if (peek() == '(') {
                        // function call
                        i++
                        val args = mutableListOf<Double>()
                        // An empty call such as max() yields no arguments, so min and max throw
                        // and one-argument functions reject it.
                        if (peek() != ')') {
                            args += exprFn()
                            while (peek() == ',') { i++; args += exprFn() }
                        }
                        if (peek() != ')') throw Error("Missing ) after $name")
                        i++
                        when (name.lowercase()) {
                            "abs" -> kotlin.math.abs(one(args, name))
                            "min" -> args.minOrNull() ?: throw Error("min needs values")
                            "max" -> args.maxOrNull() ?: throw Error("max needs values")
                            "round" -> kotlin.math.round(one(args, name))
                            "floor" -> kotlin.math.floor(one(args, name))
                            "ceil" -> kotlin.math.ceil(one(args, name))
                            else -> throw Error("Unknown function $name")
                        }
                    } else {
                        facts(name) ?: throw Error("Unknown fact \"$name\"")
                    }
                }
                else -> throw Error("Unexpected \"$c\"")
            }
            } finally { depth-- }
        }
        // Binds tighter than sum. For 2+3*4, sum takes 2, then term computes 3*4=12, giving 14.
        fun term(): Double {
            var v = atom()
            while (true) {
                when (peek()) {
                    '*' -> { i++; v *= atom() }
                    '/' -> { i++; val d = atom(); if (d == 0.0) throw Error("Divides by zero"); v /= d }
                    else -> return v
                }
            }
        }
        fun sum(): Double {
            var v = term()
            while (true) {
                when (peek()) {
                    '+' -> { i++; v += term() }
                    '-' -> { i++; v -= term() }
                    else -> return v
                }
            }
        }
        exprFn = { sum() }

        val v = sum()
        // Input left after a complete expression is an error, and the message quotes up to 8
        // characters of it.
        if (peek() != null) throw Error("Unexpected \"${s.substring(i).take(8)}\"")
        // Catches results that overflow to infinity or a fact that returns NaN.
        if (v.isNaN() || v.isInfinite()) throw Error("Not a number")
        return v
    }

    private fun one(args: List<Double>, name: String): Double =
        args.singleOrNull() ?: throw Error("$name takes one value")
}
