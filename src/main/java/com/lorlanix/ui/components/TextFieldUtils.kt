/*
 * Provides Compose text fields: a Shift+Backspace/Delete key handler, a String-backed field built
 * on it, Int and Double fields that evaluate typed arithmetic, and a compact outlined field.
 * rememberShiftDeleteFix keeps a TextFieldValue (text plus caret) in step with an outside String.
 * handleShiftDeleteBackspace runs from onPreviewKeyEvent on that value and reports edits through
 * the same callback the field uses. Arithmetic text passes through filterNumericInput while
 * typing, then through evalArithmeticExpr on Done or focus loss. The arithmetic fields keep a
 * draft String keyed on the committed value, so a new value from outside replaces any draft.
 */
package com.lorlanix.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.lorlanix.models.toFixed
import kotlin.math.roundToInt

// Shift+DEL / Shift+Backspace support + expression math fields

// ─── Shift + DEL/Backspace ───────────────────────────────────────────────────

/**
 * Re-implements delete/backspace via [androidx.compose.ui.input.key.onPreviewKeyEvent] so the
 * Shift bit on the key event is actually honoured.
 *
 * Returns `true` if the event was consumed (the caller should return that value to Compose).
 */
fun handleShiftDeleteBackspace(
    keyEvent: KeyEvent,
    tfv: androidx.compose.ui.text.input.TextFieldValue,
    onChange: (androidx.compose.ui.text.input.TextFieldValue) -> Unit,
): Boolean {
    // Key-up events and presses without Shift return false, so the field's normal editing handles
    // them.
    if (keyEvent.type != KeyEventType.KeyDown) return false
    if (!keyEvent.isShiftPressed) return false
    // Other keys with Shift, such as Shift+arrow selection, are left to the field.
    if (keyEvent.key != Key.Backspace && keyEvent.key != Key.Delete) return false

    val text = tfv.text
    val sel = tfv.selection
    val newTfv: androidx.compose.ui.text.input.TextFieldValue
    // Backspace at position 0 or Delete at the end matches no branch below; the event is still
    // consumed and the text is unchanged.
    when {
        // Either key removes a selection as a whole and leaves the caret at its start: "12+34"
        // with 2..4 selected becomes "124" with the caret at 2.
        !sel.collapsed -> {
            val newText = text.removeRange(sel.min, sel.max)
            newTfv =
                androidx.compose.ui.text.input.TextFieldValue(
                    text = newText,
                    selection = TextRange(sel.min),
                )
        }
        // Backspace removes the char before the caret: "12+3" with the caret at 3 becomes "123"
        // with the caret at 2.
        keyEvent.key == Key.Backspace && sel.start > 0 -> {
            val newText = text.removeRange(sel.start - 1, sel.start)
            newTfv =
                androidx.compose.ui.text.input.TextFieldValue(
                    text = newText,
                    selection = TextRange(sel.start - 1),
                )
        }
        // Delete removes the char after the caret, and the caret stays where it was.
        keyEvent.key == Key.Delete && sel.start < text.length -> {
            val newText = text.removeRange(sel.start, sel.start + 1)
            newTfv =
                androidx.compose.ui.text.input.TextFieldValue(
                    text = newText,
                    selection = TextRange(sel.start),
                )
        }
        else -> return true // consume (prevent default path)
    }
    // The edit goes through the caller's onChange rather than being stored here, so it takes the
    // same state path as normal typing.
    onChange(newTfv)
    return true
}

/**
 * Holds a [TextFieldValue] in sync with [value] from outside, so Shift+DEL works
 * for the standard `OutlinedTextField(value: String, …)` overload. Returns the host state plus
 * the `onValueChange` callback to wire into the field.
 */
@Composable
fun rememberShiftDeleteFix(
    value: String,
    onValueChange: (String) -> Unit,
): Pair<androidx.compose.ui.text.input.TextFieldValue, (androidx.compose.ui.text.input.TextFieldValue) -> Unit> {
    // Remembered once per call site; the first value only seeds it, and later outside values
    // arrive through the check below.
    val tfvState =
        remember { mutableStateOf(androidx.compose.ui.text.input.TextFieldValue(value)) }
    // Sync when value changes externally (e.g. reset, batch edit).
    if (value != tfvState.value.text) {
        // This write happens during composition. An outside change, or text that the callback's
        // filter altered, replaces the held value and moves the caret to the end. Matching text
        // keeps the held caret and selection.
        tfvState.value =
            androidx.compose.ui.text.input.TextFieldValue(value, selection = TextRange(value.length))
    }
    // Keyed on value and onValueChange so the lambda compares against the current outside text. A
    // change that only moves the caret or selection updates local state and does not call
    // onValueChange.
    val onTfvChange =
        remember(value, onValueChange) {
            { newTfv: androidx.compose.ui.text.input.TextFieldValue ->
                tfvState.value = newTfv
                if (newTfv.text != value) onValueChange(newTfv.text)
            }
        }
    return Pair(tfvState.value, onTfvChange)
}

// ─── Shared utilities ─────────────────────────────────────────────────────────

private const val NUMERIC_INPUT_EXTRAS = ".+-*/()xX×÷−"

/**
 * Keeps ASCII digits and the chars in NUMERIC_INPUT_EXTRAS and drops everything else, spaces
 * included: "12 x 3a" becomes "12x3".
 */
fun filterNumericInput(text: String): String = text.filter { ch ->
    ch in '0'..'9' || ch in NUMERIC_INPUT_EXTRAS
}

// Unicode math symbols are normalized before evaluation.
fun normalizeMathOperators(text: String): String = text.map { ch ->
    when (ch) {
        'x', 'X', '×' -> '*'
        '÷' -> '/'
        '−' -> '-'
        else -> ch
    }
}.joinToString("")

fun evalArithmeticExpr(input: String): Double? {
    val normalized = normalizeMathOperators(input).trim()
    // Blank input gives null rather than zero.
    if (normalized.isEmpty()) return null
    // Any char outside digits, the four operators, parentheses, dot and space rejects the whole
    // input, so letter forms never reach the parser.
    if (!normalized.all { it.isDigit() || it in "+-*/(). " }) return null
    return try {
        evalArithmeticSimple(normalized)
    } catch (_: Exception) {
        // Exceptions during parsing become null, the same result as an unparseable expression.
        null
    }
}

/**
 * Non-finite results are dropped before rounding. roundToInt rounds ties toward positive infinity,
 * so "5/2" gives 3 and "-5/2" gives -2, and results past the Int range clamp to its bounds.
 */
fun evalArithmeticExprInt(input: String): Int? = evalArithmeticExpr(input)?.takeIf { it.isFinite() }?.roundToInt()

/**
 * Splits at the lowest-precedence top-level operator and recurses on both halves; a plain number
 * ends the recursion. Parentheses are stripped only when no top-level operator remains. In
 * "2*(3+4)-1" the minus at index 7 splits off "1", the left part splits at '*', and "(3+4)"
 * unwraps to 7, giving 14-1=13.
 */
private fun evalArithmeticSimple(expr: String): Double? {
    // A whole-string number, including a leading sign as in "-3", returns at once.
    expr.trim().toDoubleOrNull()?.let { return it }
    // ADD / SUBTRACT (lowest precedence; split at the last top-level operator so evaluation is left-assoc)
    var depth = 0
    var lastPlus = -1
    var lastMinus = -1
    // The depth counter skips operators inside parentheses. A '+' at index 0 is ignored. A '-'
    // counts as binary only if the nearest non-space char before it is not an operator or '(', so
    // in "2*-3" the minus stays with the 3.
    for (i in expr.indices) {
        when (expr[i]) {
            '(' -> depth++
            ')' -> depth--
            '+' -> if (depth == 0 && i > 0) lastPlus = i
            '-' -> if (depth == 0 && i > 0 && expr.substring(0, i).trimEnd().lastOrNull()?.let { it !in "+-*/(" } == true) lastMinus = i
        }
    }
    // The last top-level plus is split first, and the part right of it holds only minuses:
    // "10-2+3" is (10-2)+3 = 11 and "10+2-3" is 10+(2-3) = 9.
    if (lastPlus > 0) {
        val l = evalArithmeticSimple(expr.substring(0, lastPlus)) ?: return null
        val r = evalArithmeticSimple(expr.substring(lastPlus + 1)) ?: return null
        return l + r
    }
    // Splitting at the last minus keeps left associativity: "10-2-3" is (10-2)-3 = 5.
    if (lastMinus > 0) {
        val l = evalArithmeticSimple(expr.substring(0, lastMinus)) ?: return null
        val r = evalArithmeticSimple(expr.substring(lastMinus + 1)) ?: return null
        return l - r
    }
    // MULTIPLY / DIVIDE
    var depth2 = 0
    var lastMul = -1
    var lastDiv = -1
    // Reached only when there is no top-level '+' or binary '-'. A '*' or '/' at index 0 is
    // recorded, but the > 0 checks below skip it.
    for (i in expr.indices) {
        when (expr[i]) {
            '(' -> depth2++
            ')' -> depth2--
            '*' -> if (depth2 == 0) lastMul = i
            '/' -> if (depth2 == 0) lastDiv = i
        }
    }
    // The last '*' is split before any '/': "8/4*2" is (8/4)*2 = 4 and "8*4/2" is 8*(4/2) = 16.
    if (lastMul > 0) {
        val l = evalArithmeticSimple(expr.substring(0, lastMul)) ?: return null
        val r = evalArithmeticSimple(expr.substring(lastMul + 1)) ?: return null
        return l * r
    }
    if (lastDiv > 0) {
        val l = evalArithmeticSimple(expr.substring(0, lastDiv)) ?: return null
        val r = evalArithmeticSimple(expr.substring(lastDiv + 1)) ?: return null
        // Division by zero gives null instead of Infinity, and the null passes up through every
        // enclosing split.
        return if (r == 0.0) null else l / r
    }
    // Parenthesized group
    val trimmed = expr.trim()
    // Reached only when no top-level operator remains, so the text is a single group; input such
    // as "(2" or "3(4)" ends in null.
    if (trimmed.startsWith("(") && trimmed.endsWith(")")) {
        return evalArithmeticSimple(trimmed.substring(1, trimmed.length - 1))
    }
    return null
}

// ─── Drop-in OutlinedTextField replacement that fixes shift-DEL ──────────────

/**
 * `OutlinedTextField(value: String, ...)` overload that wraps the host [TextFieldValue] state
 * with [handleShiftDeleteBackspace] so destructive editing keys honour Shift.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FixedOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    textStyle: TextStyle = LocalTextStyle.current,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
    trailingIcon: @Composable (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // The held TextFieldValue lets the field keep its caret while value is a plain String.
    val (tfv, onTfvChange) = rememberShiftDeleteFix(value, onValueChange)
    // Preview runs before the field's own key handling, so returning true for
    // Shift+Backspace/Delete stops the field from handling the key a second time.
    val mod =
        modifier.onPreviewKeyEvent { ev ->
            handleShiftDeleteBackspace(ev, tfv, onTfvChange)
        }
    OutlinedTextField(
        value = tfv,
        onValueChange = onTfvChange,
        modifier = mod,
        enabled = enabled,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        trailingIcon = trailingIcon,
        supportingText = supportingText,
        isError = false,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        minLines = minLines,
        colors = colors,
    )
}

// ─── ArithmeticIntField ───────────────────────────────────────────────────────

/**
 * OutlinedTextField for Int values that evaluates arithmetic expressions on focus loss.
 * Uses remember(value) so the internal draft is reset when the external value changes.
 * Shift-DEL works correctly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArithmeticIntField(
    value: Int,
    onCommit: (Int) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    textStyle: TextStyle = LocalTextStyle.current,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
    minValue: Int? = null,
) {
    // The draft is rebuilt from value whenever value changes, which drops any uncommitted typing.
    val draft = remember(value) { mutableStateOf(value.toString()) }
    // Typed text is filtered before it reaches the draft. When the filter drops a char, the draft
    // differs from the held text, and rememberShiftDeleteFix moves the caret to the end.
    val (tfv, onTfvChange) = rememberShiftDeleteFix(draft.value) { draft.value = filterNumericInput(it) }
    val mod =
        modifier.onPreviewKeyEvent { ev ->
            handleShiftDeleteBackspace(ev, tfv, onTfvChange)
        }
    // Each change to unfocused evaluates the draft, whether or not it was edited, so onCommit can
    // fire again with the current value.
    val modWithFocus =
        mod.onFocusChanged { focusState ->
            if (!focusState.isFocused) {
                val result = evalArithmeticExprInt(draft.value)
                // minValue raises results below it: with minValue 1, "3-5" gives -2 and commits 1.
                // A null result passes through unchanged.
                val clamped = if (minValue != null) result?.coerceAtLeast(minValue) else result
                if (clamped != null) {
                    draft.value = clamped.toString()
                    onCommit(clamped)
                } else {
                    // An empty or unparseable draft reverts to the last committed value without
                    // calling onCommit.
                    draft.value = value.toString()
                }
            }
        }
    // Done runs the same evaluate, clamp and commit steps as focus loss.
    val doCommit = {
        val result = evalArithmeticExprInt(draft.value)
        val clamped = if (minValue != null) result?.coerceAtLeast(minValue) else result
        if (clamped != null) {
            draft.value = clamped.toString()
            onCommit(clamped)
        } else {
            draft.value = value.toString()
        }
    }
    // KeyboardType.Number is only a hint to the soft keyboard; filterNumericInput is what limits
    // the chars.
    val keyboardOptions =
        KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
        )
    val keyboardActions = KeyboardActions(onDone = { doCommit() })
    OutlinedTextField(
        value = tfv,
        onValueChange = onTfvChange,
        modifier = modWithFocus,
        textStyle = textStyle,
        label = label,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        colors = colors,
    )
}

// ─── ArithmeticDoubleField ───────────────────────────────────────────────────

/**
 * OutlinedTextField for Double values that evaluates arithmetic expressions on focus loss.
 * Uses remember(value) so the internal draft is reset when the external value changes.
 * Shift-DEL works correctly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArithmeticDoubleField(
    value: Double,
    onCommit: (Double) -> Unit,
    modifier: Modifier = Modifier,
    decimals: Int = 1,
    label: @Composable (() -> Unit)? = null,
    textStyle: TextStyle = LocalTextStyle.current,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
) {
    // The draft starts as value formatted by toFixed(decimals) and is rebuilt when value changes.
    val draft = remember(value) { mutableStateOf(value.toFixed(decimals)) }
    val (tfv, onTfvChange) = rememberShiftDeleteFix(draft.value) { draft.value = filterNumericInput(it) }
    val mod =
        modifier.onPreviewKeyEvent { ev ->
            handleShiftDeleteBackspace(ev, tfv, onTfvChange)
        }
    // Unlike the Int field, focus loss commits only when the draft differs from the formatted
    // current value, so entering and leaving without typing calls no onCommit.
    val modWithFocus =
        mod.onFocusChanged { focusState ->
            if (!focusState.isFocused && draft.value != value.toFixed(decimals)) {
                val result = evalArithmeticExpr(draft.value)
                if (result != null) {
                    draft.value = result.toFixed(decimals)
                    // onCommit gets the full-precision result while the draft shows it formatted;
                    // no minimum is applied.
                    onCommit(result)
                } else {
                    draft.value = value.toFixed(decimals)
                }
            }
        }
    // Done skips that comparison, so pressing Done on unchanged text calls onCommit again.
    val doCommit = {
        val result = evalArithmeticExpr(draft.value)
        if (result != null) {
            draft.value = result.toFixed(decimals)
            onCommit(result)
        } else {
            draft.value = value.toFixed(decimals)
        }
    }
    val keyboardOptions =
        KeyboardOptions(
            keyboardType = KeyboardType.Decimal,
            imeAction = ImeAction.Done,
        )
    val keyboardActions = KeyboardActions(onDone = { doCommit() })
    OutlinedTextField(
        value = tfv,
        onValueChange = onTfvChange,
        modifier = modWithFocus,
        textStyle = textStyle,
        label = label,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        colors = colors,
    )
}

// ─── CompactOutlinedTextField ────────────────────────────────────────────────

/**
 * Compact variant of [FixedOutlinedTextField] with reduced vertical padding.
 * Wraps BasicTextField (no fixed minimum height).
 */
@Composable
fun CompactOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: @Composable (() -> Unit)? = null,
    textStyle: TextStyle = LocalTextStyle.current,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
) {
    // One interaction source is shared by the text field, the decoration and the container, so the
    // outline's focus styling follows the real input state.
    val interactionSource = remember { MutableInteractionSource() }

    // Takes the String directly and adds no Shift+Backspace/Delete handling. The text colour comes
    // from onSurface, at 0.38 alpha when disabled, and the cursor uses primary. contentPadding,
    // 8dp by 4dp by default, sets the gap between outline and text.
    @Suppress("DEPRECATION")
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle =
            textStyle.copy(
                color = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
            ),
        singleLine = singleLine,
        interactionSource = interactionSource,
        cursorBrush =
            androidx.compose.ui.graphics.SolidColor(
                MaterialTheme.colorScheme.primary
            ),
        decorationBox = { innerTextField ->
            OutlinedTextFieldDefaults.DecorationBox(
                value = value,
                innerTextField = innerTextField,
                enabled = enabled,
                singleLine = singleLine,
                visualTransformation = androidx.compose.ui.text.input.VisualTransformation.None,
                interactionSource = interactionSource,
                isError = false,
                placeholder = placeholder,
                colors = colors,
                contentPadding = contentPadding,
                container = {
                    OutlinedTextFieldDefaults.Container(
                        enabled = enabled,
                        isError = false,
                        interactionSource = interactionSource,
                        colors = colors,
                    )
                },
            )
        },
    )
}
