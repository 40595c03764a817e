package com.lorlanix.util

/** One CSV cell: quoted when it holds a comma, quote, CR or LF, with inner quotes doubled. */
fun csvCell(value: String): String =
    if (value.any { it == ',' || it == '"' || it == '\r' || it == '\n' }) "\"" + value.replace("\"", "\"\"") + "\"" else value
