/*
 * Represents a binary operation as an operator applied to a left and a right operand expression.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaBinaryExpr(
    val op: LuaBinaryOp,
    val left: LuaExpr,
    val right: LuaExpr,
    override val location: LuaLocation,
) : LuaExpr
