/*
 * Renders Lua values as text in two modes: Debug quotes every string, while Stdlib leaves only a
 * top-level string unquoted. Each public entry starts a recursive format at depth 0 with a fresh
 * set of the tables on the current path. Tables and multi-values recurse back into format, and
 * tables add one level each time. The path set, a depth limit and a 200-field cap keep the output
 * bounded for cyclic, deep or large tables.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaArrayField
import com.yy.myuko.feature.luaparser.LuaBoolean
import com.yy.myuko.feature.luaparser.LuaInteger
import com.yy.myuko.feature.luaparser.LuaKeyValueField
import com.yy.myuko.feature.luaparser.LuaMultiValue
import com.yy.myuko.feature.luaparser.LuaNil
import com.yy.myuko.feature.luaparser.LuaNumber
import com.yy.myuko.feature.luaparser.LuaString
import com.yy.myuko.feature.luaparser.LuaTable
import com.yy.myuko.feature.luaparser.LuaValue

internal object LuaValueStringifier {
    enum class Mode {
        Debug,
        Stdlib,
    }

    fun debug(value: LuaValue): String = format(value, mode = Mode.Debug, indent = 0, isTopLevel = true, visiting = HashSet())

    /**
     * Same as debug except at the top level: stdlib of the string hi gives hi, where debug gives
     * "hi".
     */
    fun stdlib(value: LuaValue): String = format(value, mode = Mode.Stdlib, indent = 0, isTopLevel = true, visiting = HashSet())

    /**
     * Escapes each character on its own; used both for string values and for bracketed string
     * keys.
     */
    fun quoteStringLiteral(text: String): String {
        val buffer = StringBuilder()
        buffer.append('"')
        text.forEach { ch ->
            buffer.append(escapeCharInStringLiteral(ch))
        }
        buffer.append('"')
        return buffer.toString()
    }

    /**
     * isTopLevel is true only for the value passed to debug or stdlib, and every recursive call
     * passes false; callables and other values fall to toString.
     */
    private fun format(
        value: LuaValue,
        mode: Mode,
        indent: Int,
        isTopLevel: Boolean,
        visiting: MutableSet<LuaTable>,
    ): String = when (value) {
        LuaNil -> "nil"
        is LuaBoolean -> if (value.value) "true" else "false"
        is LuaInteger -> value.value.toString()
        is LuaNumber -> value.value.toString()
        is LuaString -> formatStringValue(value.value, mode, isTopLevel)
        is LuaTable -> formatTable(value, mode, indent, visiting)
        is LuaMultiValue -> formatMultiValue(value, mode, indent, visiting)
        else -> value.toString()
    }

    private fun formatStringValue(value: String, mode: Mode, isTopLevel: Boolean): String = when (mode) {
        Mode.Debug -> quoteStringLiteral(value)
        Mode.Stdlib -> if (isTopLevel) value else quoteStringLiteral(value)
    }

    private fun formatMultiValue(
        value: LuaMultiValue,
        mode: Mode,
        indent: Int,
        visiting: MutableSet<LuaTable>,
    ): String {
        if (value.values.isEmpty()) return "()"
        // Elements count as nested, so strings inside are quoted in both modes; for example, 1 and
        // a give (1, "a").
        return "(" + value.values.joinToString(", ") { format(it, mode, indent, isTopLevel = false, visiting = visiting) } + ")"
    }

    private fun formatTable(
        value: LuaTable,
        mode: Mode,
        indent: Int,
        visiting: MutableSet<LuaTable>,
    ): String {
        // indent counts table nesting, not spaces: a table nested six levels down prints as {...}
        // and is never visited.
        if (indent >= 6) return "{...}"
        // A table already on the current path means a cycle.
        if (!visiting.add(value)) return "{<cycle>}"
        try {
            if (value.fields.isEmpty()) return "{}"

            val buffer = StringBuilder()
            buffer.append('{')
            for ((index, field) in value.fields.withIndex()) {
                // Only the first 200 fields are printed
                if (index >= 200) {
                    // Fields from index 200 onward collapse into one marker, so at most 200 are
                    // printed.
                    buffer.append(", ...")
                    break
                }
                if (index > 0) buffer.append(", ")
                when (field) {
                    is LuaArrayField -> buffer.append(format(field.value, mode, indent + 1, isTopLevel = false, visiting = visiting))
                    is LuaKeyValueField -> {
                        buffer.append(formatFieldKey(field.key, mode, indent + 1, visiting))
                        buffer.append(" = ")
                        buffer.append(format(field.value, mode, indent + 1, isTopLevel = false, visiting = visiting))
                    }
                }
            }
            buffer.append('}')
            return buffer.toString()
        } finally {
            // Runs on every exit, including early returns, so a table shared by two siblings
            // prints twice instead of reading as a cycle.
            visiting.remove(value)
        }
    }

    private fun formatFieldKey(key: LuaValue, mode: Mode, indent: Int, visiting: MutableSet<LuaTable>): String {
        val keyString = (key as? LuaString)?.value
        // ASCII identifiers that are not reserved words print bare, as in name = 1; keys such as
        // end or a b print as ["end"] and ["a b"].
        if (keyString != null && isValidIdentifier(keyString) && !isLuaKeyword(keyString)) return keyString

        val buffer = StringBuilder()
        buffer.append('[')
        // String keys are quoted in either mode; other keys, such as 1, print as [1].
        when (key) {
            is LuaString -> buffer.append(quoteStringLiteral(key.value))
            else -> buffer.append(format(key, mode, indent, isTopLevel = false, visiting = visiting))
        }
        buffer.append(']')
        return buffer.toString()
    }

    private fun isValidIdentifier(text: String): Boolean {
        if (text.isEmpty()) return false
        if (!isValidIdentifierStart(text[0])) return false
        for (index in 1 until text.length) {
            if (!isValidIdentifierPart(text[index])) return false
        }
        return true
    }

    private fun isValidIdentifierStart(ch: Char): Boolean =
        ch == '_' || ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z')

    private fun isValidIdentifierPart(ch: Char): Boolean =
        isValidIdentifierStart(ch) || ('0' <= ch && ch <= '9')

    private fun isLuaKeyword(text: String): Boolean = when (text) {
        "and",
        "break",
        "do",
        "else",
        "elseif",
        "end",
        "false",
        "for",
        "function",
        "goto",
        "if",
        "in",
        "local",
        "nil",
        "not",
        "or",
        "repeat",
        "return",
        "then",
        "true",
        "until",
        "while",
        -> true

        else -> false
    }

    /**
     * Named escapes are checked first, so a newline becomes \n rather than \x0a.
     */
    private fun escapeCharInStringLiteral(ch: Char): String = when (ch) {
        '"' -> "\\\""
        '\\' -> "\\\\"
        '\n' -> "\\n"
        '\r' -> "\\r"
        '\t' -> "\\t"
        '\b' -> "\\b"
        '\u000C' -> "\\f"
        else -> {
            when {
                // Other control characters get two hex digits; for example, code 1 gives \x01.
                ch.code in 0x00..0x1F || ch.code == 0x7F -> "\\x" + Integer.toHexString(ch.code).padStart(2, '0')
                // Each surrogate half is escaped separately in lower-case hex.
                ch in '\uD800'..'\uDFFF' -> "\\u{" + Integer.toHexString(ch.code) + "}"
                else -> ch.toString()
            }
        }
    }
}
