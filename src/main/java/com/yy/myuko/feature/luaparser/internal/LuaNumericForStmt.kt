/*
 * Numeric for loop binding varName from start to limit; step is nullable and may carry no
 * expression.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

data class LuaNumericForStmt(
    val varName: String,
    val start: LuaExpr,
    val limit: LuaExpr,
    val step: LuaExpr?,
    val body: List<LuaStmt>,
    override val location: LuaLocation
) : LuaStmt
