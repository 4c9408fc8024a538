/*
 * Function as an expression: parameter names, body statements, a varargs flag and location, but no
 * target or local and method flags.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaFunctionExpr(
    val params: List<String>,
    val body: List<LuaStmt>,
    val hasVarargs: Boolean,
    override val location: LuaLocation,
) : LuaExpr
