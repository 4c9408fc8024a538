/*
 * Turns Lua source into statement and expression nodes. The constructor runs the lexer over the
 * whole source, and the parser then moves a single cursor, position, through that token list; it
 * is never reset, so a second call to parseExecutableChunk starts at Eof and yields an empty
 * chunk. parseExecutableChunk drives parseBlock, which hands each statement to parseStatement,
 * while expressions go through parseExpr's precedence climbing down to parseSimpleExpr and
 * parseSuffixedExpr. Any syntax error is thrown at once as LuaParseException with the offending
 * token's location and the source, with no recovery.
 */
package com.yy.myuko.feature.luaparser

import com.yy.myuko.feature.luaparser.internal.LuaArrayFieldExpr
import com.yy.myuko.feature.luaparser.internal.LuaAssignStmt
import com.yy.myuko.feature.luaparser.internal.LuaBinaryExpr
import com.yy.myuko.feature.luaparser.internal.LuaBinaryOp
import com.yy.myuko.feature.luaparser.internal.LuaBreakStmt
import com.yy.myuko.feature.luaparser.internal.LuaCallExpr
import com.yy.myuko.feature.luaparser.internal.LuaChunk
import com.yy.myuko.feature.luaparser.internal.LuaDoStmt
import com.yy.myuko.feature.luaparser.internal.LuaExpr
import com.yy.myuko.feature.luaparser.internal.LuaExprStmt
import com.yy.myuko.feature.luaparser.internal.LuaFieldAccessExpr
import com.yy.myuko.feature.luaparser.internal.LuaFieldExpr
import com.yy.myuko.feature.luaparser.internal.LuaFieldLValue
import com.yy.myuko.feature.luaparser.internal.LuaFunctionDefStmt
import com.yy.myuko.feature.luaparser.internal.LuaFunctionExpr
import com.yy.myuko.feature.luaparser.internal.LuaGenericForStmt
import com.yy.myuko.feature.luaparser.internal.LuaGotoStmt
import com.yy.myuko.feature.luaparser.internal.LuaIfBranch
import com.yy.myuko.feature.luaparser.internal.LuaIfStmt
import com.yy.myuko.feature.luaparser.internal.LuaIndexExpr
import com.yy.myuko.feature.luaparser.internal.LuaIndexLValue
import com.yy.myuko.feature.luaparser.internal.LuaKeyValueFieldExpr
import com.yy.myuko.feature.luaparser.internal.LuaLValue
import com.yy.myuko.feature.luaparser.internal.LuaLabelStmt
import com.yy.myuko.feature.luaparser.internal.LuaLexer
import com.yy.myuko.feature.luaparser.internal.LuaLiteralExpr
import com.yy.myuko.feature.luaparser.internal.LuaLocalAssignStmt
import com.yy.myuko.feature.luaparser.internal.LuaMethodCallExpr
import com.yy.myuko.feature.luaparser.internal.LuaNameExpr
import com.yy.myuko.feature.luaparser.internal.LuaNumericForStmt
import com.yy.myuko.feature.luaparser.internal.LuaParenExpr
import com.yy.myuko.feature.luaparser.internal.LuaRepeatUntilStmt
import com.yy.myuko.feature.luaparser.internal.LuaReturnStmt
import com.yy.myuko.feature.luaparser.internal.LuaStmt
import com.yy.myuko.feature.luaparser.internal.LuaTableExpr
import com.yy.myuko.feature.luaparser.internal.LuaToken
import com.yy.myuko.feature.luaparser.internal.LuaTokenType
import com.yy.myuko.feature.luaparser.internal.LuaTokenType.*
import com.yy.myuko.feature.luaparser.internal.LuaUnaryExpr
import com.yy.myuko.feature.luaparser.internal.LuaUnaryOp
import com.yy.myuko.feature.luaparser.internal.LuaVarLValue
import com.yy.myuko.feature.luaparser.internal.LuaVarargExpr
import com.yy.myuko.feature.luaparser.internal.LuaWhileStmt

/** Recursive-descent parser from Lua 5.4 source to the tree the interpreter walks. */
internal class LuaParser(private val source: String) {
    /**
     * The list must end with an Eof token: current reads tokens[position] and next never steps
     * past Eof, which keeps every read in range.
     */
    private val tokens: List<LuaToken> = LuaLexer(source).tokenize()
    private var position = 0

    /** Parses statements up to one of [terminators], which must then end the source. */
    fun parseExecutableChunk(terminators: Set<LuaTokenType>): LuaChunk {
        val statements = parseBlock(terminators)
        // Any token left after the block, including a terminator that stopped it, fails here.
        expect(Eof)
        return LuaChunk(statements)
    }

    private val current: LuaToken get() = tokens[position]

    private fun check(type: LuaTokenType) = current.type == type

    /**
     * Returns the current token and advances, except at Eof, so reading past the end keeps
     * returning Eof.
     */
    private fun next(): LuaToken = tokens[position].also { if (it.type != Eof) position++ }

    private fun accept(type: LuaTokenType): Boolean = check(type).also { if (it) next() }

    private fun expect(type: LuaTokenType): LuaToken {
        // The message shows the expected type's text, or its name when it has none, and the found
        // token's text, or its type name when the text is empty, as for Eof.
        if (!check(type)) fail("期望 '${type.text ?: type.name}'，但遇到 '${current.text.ifEmpty { current.type.name }}'")
        return next()
    }

    private fun expectName(): String = expect(Name).text

    private fun fail(message: String, token: LuaToken = current): Nothing =
        throw LuaParseException(message, token.location, source)

    private fun parseBlock(terminators: Set<LuaTokenType>): List<LuaStmt> {
        val statements = ArrayList<LuaStmt>()
        // The token that stops the loop is left unconsumed so the caller can expect it.
        while (current.type !in terminators && !check(Eof)) {
            if (check(Return)) {
                val location = next().location
                // return takes no values when followed directly by a terminator, Eof or ';', so
                // 'return end' gives an empty list.
                val exprs = if (current.type in terminators || check(Eof) || check(Semicolon)) emptyList() else parseExprList()
                accept(Semicolon)
                statements += LuaReturnStmt(exprs, location)
                // A return must close its block: after an optional ';' only a terminator or Eof
                // may follow.
                if (current.type !in terminators && !check(Eof)) fail("return 之后不能再有语句")
                break
            }
            parseStatement()?.let { statements += it }
        }
        return statements
    }

    private fun parseStatement(): LuaStmt? {
        val token = current
        val location = token.location
        return when (token.type) {
            // An empty statement yields null, which parseBlock drops.
            Semicolon -> { next(); null }
            DoubleColon -> {
                next()
                val name = expectName()
                expect(DoubleColon)
                LuaLabelStmt(name, location)
            }
            Break -> { next(); LuaBreakStmt(location) }
            Goto -> { next(); LuaGotoStmt(expectName(), location) }
            Do -> {
                next()
                val body = parseBlock(setOf(End))
                expect(End)
                LuaDoStmt(body, location)
            }
            While -> {
                next()
                val condition = parseExpr()
                expect(Do)
                val body = parseBlock(setOf(End))
                expect(End)
                LuaWhileStmt(condition, body, location)
            }
            Repeat -> {
                next()
                val body = parseBlock(setOf(Until))
                expect(Until)
                LuaRepeatUntilStmt(body, parseExpr(), location)
            }
            If -> parseIf(location)
            For -> parseFor(location)
            Function -> {
                next()
                // Builds the assignment target and a readable receiver side by side. For 'function
                // a.b:m()' the target goes Var(a), then Field(a, b), then Field(a.b, m), with
                // isMethod set by the colon.
                var target: LuaLValue = LuaVarLValue(expectName(), location)
                var receiver: LuaExpr = LuaNameExpr((target as LuaVarLValue).name, location)
                var isMethod = false
                while (check(Dot) || check(Colon)) {
                    isMethod = next().type == Colon
                    val field = expectName()
                    target = LuaFieldLValue(receiver, field, location)
                    receiver = LuaFieldAccessExpr(receiver, field, location)
                    // Only one ':' is allowed and it must come last; the next token must then open
                    // the parameter list.
                    if (isMethod) break
                }
                val (params, hasVarargs, body) = parseFunctionBody(isMethod)
                LuaFunctionDefStmt(target, params, body, isLocal = false, isMethod = isMethod, hasVarargs = hasVarargs, location = location)
            }
            Local -> {
                next()
                // 'local function' takes a single name, never a dotted or method name.
                if (accept(Function)) {
                    val name = expectName()
                    val (params, hasVarargs, body) = parseFunctionBody(false)
                    LuaFunctionDefStmt(LuaVarLValue(name, location), params, body, isLocal = true, isMethod = false, hasVarargs = hasVarargs, location = location)
                } else {
                    val names = ArrayList<String>()
                    do {
                        names += expectName()
                        // An attribute such as <const> is read for syntax only; its name is not
                        // kept in the node.
                        if (accept(Less)) {
                            expectName()
                            expect(Greater)
                        }
                    } while (accept(Comma))
                    // Without '=', values is empty.
                    val values = if (accept(Assign)) parseExprList() else emptyList()
                    LuaLocalAssignStmt(names, values, location)
                }
            }
            else -> parseExprStatement(location)
        }
    }

    private fun parseIf(location: LuaLocation): LuaStmt {
        val branches = ArrayList<LuaIfBranch>()
        var elseBody: List<LuaStmt> = emptyList()
        next()
        while (true) {
            val condition = parseExpr()
            expect(Then)
            branches += LuaIfBranch(condition, parseBlock(setOf(ElseIf, Else, End)))
            // Consumes the token that ended the branch; for elseif the loop goes straight to the
            // next condition because that token is already gone.
            when (next().type) {
                ElseIf -> continue
                Else -> {
                    elseBody = parseBlock(setOf(End))
                    expect(End)
                }
                End -> Unit
                else -> fail("if 语句缺少 'end'", tokens[position - 1])
            }
            break
        }
        return LuaIfStmt(branches, elseBody, location)
    }

    private fun parseFor(location: LuaLocation): LuaStmt {
        next()
        val first = expectName()
        // '=' after the first name picks the numeric form; otherwise names continue with commas
        // until 'in'.
        if (accept(Assign)) {
            val start = parseExpr()
            expect(Comma)
            val limit = parseExpr()
            val step = if (accept(Comma)) parseExpr() else null
            expect(Do)
            val body = parseBlock(setOf(End))
            expect(End)
            return LuaNumericForStmt(first, start, limit, step, body, location)
        }
        val names = arrayListOf(first)
        while (accept(Comma)) names += expectName()
        expect(In)
        val exprs = parseExprList()
        expect(Do)
        val body = parseBlock(setOf(End))
        expect(End)
        return LuaGenericForStmt(names, exprs, body, location)
    }

    private fun parseExprStatement(location: LuaLocation): LuaStmt {
        val first = parseSuffixedExpr()
        // Anything but '=' or ',' after the first expression makes it an expression statement,
        // such as a call 'f(x)'.
        if (!check(Assign) && !check(Comma)) return LuaExprStmt(first, location)
        val targets = arrayListOf(toLValue(first))
        while (accept(Comma)) targets += toLValue(parseSuffixedExpr())
        expect(Assign)
        return LuaAssignStmt(targets, parseExprList(), location)
    }

    /**
     * Only names, field accesses and index expressions can be assigned; 'f() = 1' or '(a) = 1'
     * fails here at the expression's location.
     */
    private fun toLValue(expr: LuaExpr): LuaLValue = when (expr) {
        is LuaNameExpr -> LuaVarLValue(expr.name, expr.location)
        is LuaFieldAccessExpr -> LuaFieldLValue(expr.receiver, expr.field, expr.location)
        is LuaIndexExpr -> LuaIndexLValue(expr.receiver, expr.index, expr.location)
        else -> throw LuaParseException("无法赋值的表达式", expr.location, source)
    }

    private fun parseFunctionBody(isMethod: Boolean): Triple<List<String>, Boolean, List<LuaStmt>> {
        // A method body gets self as its first parameter, before the listed ones.
        val params = if (isMethod) arrayListOf("self") else arrayListOf()
        var hasVarargs = false
        expect(LeftParen)
        if (!check(RightParen)) {
            do {
                // '...' must be the last parameter: the loop stops at once and the next token must
                // be ')'.
                if (accept(Ellipsis)) {
                    hasVarargs = true
                    break
                }
                params += expectName()
            } while (accept(Comma))
        }
        expect(RightParen)
        val body = parseBlock(setOf(End))
        expect(End)
        return Triple(params, hasVarargs, body)
    }

    private fun parseExprList(): List<LuaExpr> {
        val exprs = arrayListOf(parseExpr())
        while (accept(Comma)) exprs += parseExpr()
        return exprs
    }

    /**
     * Precedence climbing: limit is the value an operator's left priority must exceed to be taken
     * at this level. For '1 + 2 * 3', '+' (10 > 0) parses its right side with limit 10, where '*'
     * (11 > 10) is taken, giving 1 + (2 * 3); for '1 - 2 - 3' the second '-' (10, not > 10) is
     * left to the outer loop, giving (1 - 2) - 3.
     */
    private fun parseExpr(limit: Int = 0): LuaExpr {
        val token = current
        var left = when (token.type) {
            // Minus and Tilde are unary only here, at the start of an operand; after an operand
            // the loop below reads them as binary.
            Not, Minus, Hash, Tilde -> {
                next()
                val op = when (token.type) {
                    Not -> LuaUnaryOp.Not
                    Minus -> LuaUnaryOp.Neg
                    Hash -> LuaUnaryOp.Len
                    else -> LuaUnaryOp.BitNot
                }
                // The operand is parsed with limit 12, so only '^' (14) binds tighter: '-x^2' is
                // -(x^2) while '-x + 1' is (-x) + 1.
                LuaUnaryExpr(op, parseExpr(UNARY_PRIORITY), token.location)
            }
            else -> parseSimpleExpr()
        }
        while (true) {
            val op = binaryOps[current.type] ?: break
            // getValue requires every operator in binaryOps to have an entry in priorities.
            val (leftPriority, rightPriority) = priorities.getValue(op)
            if (leftPriority <= limit) break
            val opToken = next()
            // A right priority lower than the left makes an operator right-associative: in 'a .. b
            // .. c' the right side is parsed with limit 8, the second '..' (9 > 8) is taken there,
            // giving a .. (b .. c); '^' works the same with 14 and 13.
            left = LuaBinaryExpr(op, left, parseExpr(rightPriority), opToken.location)
        }
        return left
    }

    private fun parseSimpleExpr(): LuaExpr {
        val token = current
        val location = token.location
        return when (token.type) {
            Number -> { next(); LuaLiteralExpr(parseNumber(token), location) }
            // String is qualified so it does not resolve to kotlin.String.
            LuaTokenType.String -> { next(); LuaLiteralExpr(LuaString(token.text), location) }
            Nil -> { next(); LuaLiteralExpr(LuaNil, location) }
            True -> { next(); LuaLiteralExpr(LuaBoolean(true), location) }
            False -> { next(); LuaLiteralExpr(LuaBoolean(false), location) }
            Ellipsis -> { next(); LuaVarargExpr(location) }
            LeftBrace -> parseTable()
            Function -> {
                next()
                val (params, hasVarargs, body) = parseFunctionBody(false)
                LuaFunctionExpr(params, body, hasVarargs, location)
            }
            else -> parseSuffixedExpr()
        }
    }

    private fun parseSuffixedExpr(): LuaExpr {
        val token = current
        var expr: LuaExpr = when (token.type) {
            // The prefix of a suffixed expression is only a name or a parenthesized expression;
            // anything else is a syntax error.
            Name -> { next(); LuaNameExpr(token.text, token.location) }
            LeftParen -> {
                next()
                val inner = parseExpr()
                expect(RightParen)
                // Kept as its own node, so toLValue refuses it as an assignment target.
                LuaParenExpr(inner, token.location)
            }
            else -> fail("意外的符号 '${token.text.ifEmpty { token.type.name }}'")
        }
        while (true) {
            // Each suffix takes the location of its own first token, not of the whole expression.
            val location = current.location
            expr = when (current.type) {
                Dot -> { next(); LuaFieldAccessExpr(expr, expectName(), location) }
                LeftBracket -> {
                    next()
                    val index = parseExpr()
                    expect(RightBracket)
                    LuaIndexExpr(expr, index, location)
                }
                Colon -> {
                    next()
                    val method = expectName()
                    LuaMethodCallExpr(expr, method, parseCallArgs(), location)
                }
                // A string or table literal directly after an expression is a call with that
                // single argument, as in f 'x' or f{1}.
                LeftParen, LeftBrace, LuaTokenType.String -> LuaCallExpr(expr, parseCallArgs(), location)
                else -> return expr
            }
        }
    }

    private fun parseCallArgs(): List<LuaExpr> = when (current.type) {
        // The text is read before next() consumes the token, and next() returns that same token,
        // so the location is the string's.
        LuaTokenType.String -> listOf(LuaLiteralExpr(LuaString(current.text), next().location))
        LeftBrace -> listOf(parseTable())
        else -> {
            expect(LeftParen)
            val args = if (check(RightParen)) emptyList() else parseExprList()
            expect(RightParen)
            args
        }
    }

    private fun parseTable(): LuaExpr {
        val location = expect(LeftBrace).location
        val fields = ArrayList<LuaFieldExpr>()
        while (!check(RightBrace)) {
            val fieldLocation = current.location
            fields += when {
                check(LeftBracket) -> {
                    next()
                    val key = parseExpr()
                    expect(RightBracket)
                    expect(Assign)
                    LuaKeyValueFieldExpr(key, parseExpr(), fieldLocation)
                }
                // A name followed by '=' is a named field; tokens[position + 1] stays in range
                // because Eof follows any name. '{x == 1}' has an Equal token, not Assign, so it
                // is an array field.
                check(Name) && tokens[position + 1].type == Assign -> {
                    val name = next().text
                    next()
                    LuaKeyValueFieldExpr(LuaLiteralExpr(LuaString(name), fieldLocation), parseExpr(), fieldLocation)
                }
                else -> LuaArrayFieldExpr(parseExpr(), fieldLocation)
            }
            // A ',' or ';' may follow every field, the last included, since the loop rechecks '}'
            // first; without a separator the field list ends and '}' is required.
            if (!accept(Comma) && !accept(Semicolon)) break
        }
        expect(RightBrace)
        return LuaTableExpr(fields, location)
    }

    private fun parseNumber(token: LuaToken): LuaValue {
        val text = token.text
        // Hex literals take one of two paths: an integer when there is no '.' and no exponent,
        // otherwise a float.
        val hex = text.startsWith("0x") || text.startsWith("0X")
        if (hex) {
            val digits = text.substring(2)
            // For example '0x1F' folds as 1 * 16 + 15 = 31.
            if (digits.none { it == '.' || it == 'p' || it == 'P' }) {
                // Hex integers wrap around on overflow, as in Lua.
                if (digits.isEmpty() || digits.any { Character.digit(it, 16) < 0 }) fail("无效的数字 '$text'", token)
                return LuaInteger(digits.fold(0L) { acc, ch -> acc * 16 + Character.digit(ch, 16) })
            }
            // The JVM parses hex floats only with a binary exponent, so 'p0' is appended when none
            // is present: '0x1.8' becomes '0x1.8p0', which is 1.5.
            return (if ('p' in digits || 'P' in digits) text else text + "p0").toDoubleOrNull()?.let(::LuaNumber)
                ?: fail("无效的数字 '$text'", token)
        }
        // A decimal without '.' or exponent is tried as a Long first; one out of Long range, such
        // as '9223372036854775808', falls through to the double parse.
        if (text.none { it == '.' || it == 'e' || it == 'E' }) text.toLongOrNull()?.let { return LuaInteger(it) }
        // The last-character check refuses texts the JVM parser would accept with a trailing type
        // suffix, such as '1f' or '1d'.
        return text.toDoubleOrNull()?.takeIf { text.last().isDigit() || text.last() == '.' }?.let(::LuaNumber)
            ?: fail("无效的数字 '$text'", token)
    }

    private companion object {
        /**
         * Higher than every binary left priority except that of '^' (14).
         */
        const val UNARY_PRIORITY = 12

        /**
         * Token types absent from this map end an expression in parseExpr.
         */
        val binaryOps = mapOf(
            Plus to LuaBinaryOp.Add, Minus to LuaBinaryOp.Sub, Star to LuaBinaryOp.Mul,
            Slash to LuaBinaryOp.Div, DoubleSlash to LuaBinaryOp.FloorDiv, Percent to LuaBinaryOp.Mod,
            Caret to LuaBinaryOp.Pow, Concat to LuaBinaryOp.Concat, Equal to LuaBinaryOp.Eq,
            NotEqual to LuaBinaryOp.Ne, Less to LuaBinaryOp.Lt, LessEqual to LuaBinaryOp.Le,
            Greater to LuaBinaryOp.Gt, GreaterEqual to LuaBinaryOp.Ge, And to LuaBinaryOp.And,
            Or to LuaBinaryOp.Or, Ampersand to LuaBinaryOp.BitAnd, Pipe to LuaBinaryOp.BitOr,
            Tilde to LuaBinaryOp.BitXor, LuaTokenType.ShiftLeft to LuaBinaryOp.ShiftLeft,
            LuaTokenType.ShiftRight to LuaBinaryOp.ShiftRight,
        )

        /** Left and right binding power of each operator, as in Lua 5.4's own parser. */
        val priorities = mapOf(
            LuaBinaryOp.Or to (1 to 1), LuaBinaryOp.And to (2 to 2),
            LuaBinaryOp.Lt to (3 to 3), LuaBinaryOp.Gt to (3 to 3), LuaBinaryOp.Le to (3 to 3),
            LuaBinaryOp.Ge to (3 to 3), LuaBinaryOp.Ne to (3 to 3), LuaBinaryOp.Eq to (3 to 3),
            LuaBinaryOp.BitOr to (4 to 4), LuaBinaryOp.BitXor to (5 to 5), LuaBinaryOp.BitAnd to (6 to 6),
            LuaBinaryOp.ShiftLeft to (7 to 7), LuaBinaryOp.ShiftRight to (7 to 7),
            LuaBinaryOp.Concat to (9 to 8), LuaBinaryOp.Add to (10 to 10), LuaBinaryOp.Sub to (10 to 10),
            LuaBinaryOp.Mul to (11 to 11), LuaBinaryOp.Div to (11 to 11), LuaBinaryOp.FloorDiv to (11 to 11),
            LuaBinaryOp.Mod to (11 to 11), LuaBinaryOp.Pow to (14 to 13),
        )
    }
}
