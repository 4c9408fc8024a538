/*
 * Holds a generic for loop as its loop variable names, the expressions after them, and its body
 * statements.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaGenericForStmt(
    val names: List<String>,
    val exprs: List<LuaExpr>,
    val body: List<LuaStmt>,
    override val location: LuaLocation,
) : LuaStmt
