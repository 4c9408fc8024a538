/*
 * Represents a call as a callee expression with its ordered argument expressions and source
 * location.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaCallExpr(
    val callee: LuaExpr,
    val args: List<LuaExpr>,
    override val location: LuaLocation,
) : LuaExpr
