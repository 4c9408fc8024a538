package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

/** An expression node of the parsed tree. */
sealed interface LuaExpr {
    val location: LuaLocation
}

/** A statement node of the parsed tree. */
sealed interface LuaStmt {
    val location: LuaLocation
}

/** An assignment target: a name, a named field or an index. */
sealed interface LuaLValue {
    val location: LuaLocation
}

/** One field of a table constructor. */
sealed interface LuaFieldExpr

/** The `...` of a variadic function. */
internal data class LuaVarargExpr(override val location: LuaLocation) : LuaExpr

internal data class LuaBreakStmt(override val location: LuaLocation) : LuaStmt

/** An expression standing as a statement; only calls may. */
internal data class LuaExprStmt(val expr: LuaExpr, override val location: LuaLocation) : LuaStmt

enum class LuaBinaryOp {
    Add, Sub, Mul, Div, FloorDiv, Mod, Pow, Concat,
    Eq, Ne, Lt, Le, Gt, Ge, And, Or,
    BitAnd, BitOr, BitXor, ShiftLeft, ShiftRight,
}

enum class LuaUnaryOp { Not, Neg, Len, BitNot }

/** Token kinds; keywords and symbols carry their source text. */
enum class LuaTokenType(val text: String? = null) {
    Name, Number, String, Eof,
    And("and"), Break("break"), Do("do"), Else("else"), ElseIf("elseif"), End("end"), False("false"),
    For("for"), Function("function"), Goto("goto"), If("if"), In("in"), Local("local"), Nil("nil"),
    Not("not"), Or("or"), Repeat("repeat"), Return("return"), Then("then"), True("true"),
    Until("until"), While("while"),
    Plus("+"), Minus("-"), Star("*"), Slash("/"), DoubleSlash("//"), Percent("%"), Caret("^"),
    Hash("#"), Ampersand("&"), Tilde("~"), Pipe("|"), ShiftLeft("<<"), ShiftRight(">>"),
    Equal("=="), NotEqual("~="), LessEqual("<="), GreaterEqual(">="), Less("<"), Greater(">"),
    Assign("="), LeftParen("("), RightParen(")"), LeftBrace("{"), RightBrace("}"),
    LeftBracket("["), RightBracket("]"), DoubleColon("::"), Semicolon(";"), Colon(":"),
    Comma(","), Ellipsis("..."), Concat(".."), Dot(".");

    companion object {
        val keywords: Map<kotlin.String, LuaTokenType> = entries.filter { it.text?.first()?.isLetter() == true }.associateBy { it.text!! }

        /** Symbols, longest first so that `...` wins over `..` and `.`. */
        val symbols: List<LuaTokenType> = entries.filter { it.text != null && !it.text.first().isLetter() }.sortedByDescending { it.text!!.length }
    }
}
