/*
 * Turns Lua source into a flat token list that always ends with one Eof token. A single cursor
 * moves only through advance(), which keeps line and column in step, so every token carries the
 * location of its first character. tokenize() alternates between skipping whitespace and comments
 * and reading one token. readToken tries names and keywords first, then numbers, quoted strings
 * and long brackets, and finally the longest matching symbol. Long comments and long strings share
 * the same bracket scanner, and every error is raised as a LuaParseException with its location and
 * the whole source.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation
import com.yy.myuko.feature.luaparser.LuaParseException

/** Splits Lua source into tokens; string tokens carry their decoded text. */
internal class LuaLexer(private val source: String) {
    /**
     * The offset of the next unread character; line and column describe the same position and
     * start at 1.
     */
    private var index = 0
    private var line = 1
    private var column = 1

    fun tokenize(): List<LuaToken> {
        val tokens = ArrayList<LuaToken>()
        while (true) {
            skipSpaceAndComments()
            // Taken after skipping, so the location points at the token's first character, not at
            // the whitespace before it.
            val start = LuaLocation(line, column, index)
            if (index >= source.length) {
                tokens += LuaToken(LuaTokenType.Eof, "", start)
                return tokens
            }
            tokens += readToken(start)
        }
    }

    private fun peek(offset: Int = 0): Char = source.getOrElse(index + offset) { '\u0000' }

    /**
     * Precondition: index < source.length. A '\n' starts a new line at column 1, while any other
     * character, '\r' included, moves one column.
     */
    private fun advance(): Char {
        val ch = source[index++]
        if (ch == '\n') {
            line++
            column = 1
        } else {
            column++
        }
        return ch
    }

    private fun fail(message: String, location: LuaLocation = LuaLocation(line, column, index)): Nothing =
        throw LuaParseException(message, location, source)

    private fun skipSpaceAndComments() {
        while (index < source.length) {
            val ch = peek()
            when {
                ch.isWhitespace() -> advance()
                // After "--", a long bracket such as "--[[" opens a block comment that runs to its
                // matching close. Otherwise the comment ends just before the newline, which the
                // whitespace branch then consumes.
                ch == '-' && peek(1) == '-' -> {
                    advance(); advance()
                    val level = longBracketLevel()
                    if (level >= 0) readLongBracket(level) else while (index < source.length && peek() != '\n') advance()
                }
                else -> return
            }
        }
    }

    /** At `[`, `[=[`, ...: the count of `=`, or -1 when no long bracket opens here. */
    private fun longBracketLevel(): Int {
        if (peek() != '[') return -1
        var level = 0
        // Only counts '=' and does not move the cursor. For example, "[==[" gives 2, "[[" gives 0
        // and "[=x" gives -1.
        while (peek(1 + level) == '=') level++
        return if (peek(1 + level) == '[') level else -1
    }

    private fun readLongBracket(level: Int): String {
        val start = LuaLocation(line, column, index)
        // The opening bracket is level + 2 characters long; "[=[" is 3.
        repeat(level + 2) { advance() }
        if (peek() == '\r') advance()
        // A line break right after the opening bracket, "\n" or "\r\n", is not part of the text.
        if (peek() == '\n') advance()
        val text = StringBuilder()
        while (true) {
            // An unclosed bracket is reported at its opening, not at the end of the source.
            if (index >= source.length) fail("长字符串或长注释未闭合", start)
            // The close must have the same number of '='. Inside a level-2 string, "]=]" stays
            // text and only "]==]" ends it.
            if (peek() == ']' && (1..level).all { peek(it) == '=' } && peek(level + 1) == ']') {
                repeat(level + 2) { advance() }
                return text.toString()
            }
            text.append(advance())
        }
    }

    private fun readToken(start: LuaLocation): LuaToken {
        val ch = peek()
        // Identifiers start with a letter or '_' and continue with letters, digits or '_'. Any
        // Unicode letter counts. A word found in the keyword map becomes that keyword's token.
        if (ch.isLetter() || ch == '_') {
            val begin = index
            while (peek().isLetterOrDigit() || peek() == '_') advance()
            val word = source.substring(begin, index)
            return LuaToken(LuaTokenType.keywords[word] ?: LuaTokenType.Name, word, start)
        }
        // ".5" counts as a number, but a lone '.' falls through to the symbol table. The token
        // keeps the raw text, unconverted.
        if (ch.isDigit() || (ch == '.' && peek(1).isDigit())) return LuaToken(LuaTokenType.Number, readNumber(), start)
        if (ch == '"' || ch == '\'') return LuaToken(LuaTokenType.String, readShortString(), start)
        // A '[' that opens no long bracket falls through and becomes LeftBracket.
        if (ch == '[') {
            val level = longBracketLevel()
            if (level >= 0) return LuaToken(LuaTokenType.String, readLongBracket(level), start)
        }
        // The symbol list is sorted longest first, so the first match is the longest one.
        val symbol = LuaTokenType.symbols.firstOrNull { source.startsWith(it.text!!, index) }
            ?: fail("无法识别的字符 '$ch'", start)
        repeat(symbol.text!!.length) { advance() }
        return LuaToken(symbol, symbol.text, start)
    }

    private fun readNumber(): String {
        val begin = index
        val hex = peek() == '0' && (peek(1) == 'x' || peek(1) == 'X')
        if (hex) { advance(); advance() }
        while (true) {
            val ch = peek()
            // The exponent letter is p/P after a "0x" prefix and e/E otherwise. For example,
            // "1e-3" and "0x1p+4" stay one token. In hex, 'e' is a digit and goes through the
            // branch below.
            val exponent = if (hex) ch == 'p' || ch == 'P' else ch == 'e' || ch == 'E'
            when {
                exponent -> {
                    advance()
                    if (peek() == '+' || peek() == '-') advance()
                }
                // Any letter, digit or '.' continues the number, so "12abc" becomes one token; its
                // form is not checked here.
                ch.isLetterOrDigit() || ch == '.' -> advance()
                else -> break
            }
        }
        return source.substring(begin, index)
    }

    private fun readShortString(): String {
        val start = LuaLocation(line, column, index)
        val quote = advance()
        val text = StringBuilder()
        while (true) {
            // A raw newline ends the string with an error; only a backslash-newline may continue
            // it.
            if (index >= source.length || peek() == '\n') fail("字符串未闭合", start)
            val ch = advance()
            // Only the quote that opened the string closes it, so the other kind of quote is kept
            // as text.
            if (ch == quote) return text.toString()
            if (ch != '\\') {
                text.append(ch)
                continue
            }
            when (val escape = advance()) {
                'n' -> text.append('\n')
                't' -> text.append('\t')
                'r' -> text.append('\r')
                'a' -> text.append('\u0007')
                'b' -> text.append('\b')
                'f' -> text.append('\u000C')
                'v' -> text.append('\u000B')
                '\\', '"', '\'' -> text.append(escape)
                '\n' -> text.append('\n')
                'x' -> {
                    // Exactly two characters are read as hex; for example, "\x41" gives 'A'.
                    val digits = "${advance()}${advance()}"
                    text.append(digits.toIntOrNull(16)?.toChar() ?: fail("无效的 \\x 转义"))
                }
                'z' -> while (index < source.length && peek().isWhitespace()) advance()
                'u' -> {
                    if (advance() != '{') fail("无效的 \\u 转义")
                    val digits = StringBuilder()
                    while (peek() != '}' && index < source.length) digits.append(advance())
                    // Consumes the closing '}'.
                    advance()
                    val codePoint = digits.toString().toIntOrNull(16) ?: fail("无效的 \\u 转义")
                    // Code points beyond U+FFFF are appended as a surrogate pair.
                    text.appendCodePoint(codePoint)
                }
                else -> {
                    if (!escape.isDigit()) fail("无效的转义序列 '\\$escape'")
                    var digits = escape.toString()
                    // Up to three decimal digits are read. For example, "\65" gives 'A', and
                    // "\0651" gives 'A' followed by '1'.
                    while (digits.length < 3 && peek().isDigit()) digits += advance()
                    text.append(digits.toInt().toChar())
                }
            }
        }
    }
}
