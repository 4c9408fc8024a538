/*
 * Helpers shared by the parser for error messages, Lua type names and raw equality of values.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaBoolean
import com.yy.myuko.feature.luaparser.LuaCallableValue
import com.yy.myuko.feature.luaparser.LuaInteger
import com.yy.myuko.feature.luaparser.LuaLocation
import com.yy.myuko.feature.luaparser.LuaMultiValue
import com.yy.myuko.feature.luaparser.LuaNil
import com.yy.myuko.feature.luaparser.LuaNumber
import com.yy.myuko.feature.luaparser.LuaString
import com.yy.myuko.feature.luaparser.LuaTable
import com.yy.myuko.feature.luaparser.LuaValue

/**
 * Builds an error message with the position and, when that source line is non-blank, the line
 * itself with a caret under the column; for example, column 5 gives four spaces then ^.
 */
internal fun buildMessage(message: String, location: LuaLocation, source: String): String {
    val line = source.lineSequence().drop(location.line - 1).firstOrNull().orEmpty()
    val underline = buildString {
        // Columns are 1-based, and a column of 0 or less is treated as 1, so the caret lands at
        // the line start.
        repeat(location.column.coerceAtLeast(1) - 1) { append(' ') }
        append('^')
    }
    return buildString {
        append(message)
        append("\n位置: ${location.line}:${location.column}")
        if (line.isNotBlank()) {
            append("\n")
            append(line)
            append("\n")
            append(underline)
        }
    }
}

/**
 * A multi-value reports as table, and every callable reports as function.
 */
internal fun luaTypeName(value: LuaValue): String = when (value) {
    LuaNil -> "nil"
    is LuaBoolean -> "boolean"
    is LuaInteger, is LuaNumber -> "number"
    is LuaString -> "string"
    is LuaTable, is LuaMultiValue -> "table"
    is LuaCallableValue -> "function"
}

internal fun rawEquals(a: LuaValue, b: LuaValue): Boolean = when {
    a is LuaInteger && b is LuaInteger -> a.value == b.value
    a is LuaNumber && b is LuaNumber -> a.value == b.value
    // Integers and floats are compared after widening the integer to Double, so 3 equals 3.0;
    // every other pair uses Kotlin equality.
    a is LuaInteger && b is LuaNumber -> a.value.toDouble() == b.value
    a is LuaNumber && b is LuaInteger -> a.value == b.value.toDouble()
    else -> a == b
}
