/*
 * Repeat loop whose body statements are followed by the until condition expression.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

data class LuaRepeatUntilStmt(
    val body: List<LuaStmt>,
    val condition: LuaExpr,
    override val location: LuaLocation
) : LuaStmt
