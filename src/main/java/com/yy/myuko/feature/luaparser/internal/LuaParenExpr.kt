/*
 * Wraps one inner expression, keeping the parentheses as their own node.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

data class LuaParenExpr(
    val expr: LuaExpr,
    override val location: LuaLocation
) : LuaExpr
