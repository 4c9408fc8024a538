/*
 * Wraps a LuaValue constant as an expression node with its location.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation
import com.yy.myuko.feature.luaparser.LuaValue

data class LuaLiteralExpr(
    val value: LuaValue,
    override val location: LuaLocation
) : LuaExpr
