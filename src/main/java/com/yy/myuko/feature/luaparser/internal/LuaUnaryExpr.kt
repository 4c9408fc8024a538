/*
 * Expression node applying a unary operator to one operand, with its source location.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaUnaryExpr(val op: LuaUnaryOp, val expr: LuaExpr, override val location: LuaLocation) : LuaExpr
