/*
 * Method call on a receiver expression, where the method is a plain name and the arguments are
 * expressions.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

data class LuaMethodCallExpr(
    val receiver: LuaExpr,
    val method: String,
    val args: List<LuaExpr>,
    override val location: LuaLocation
) : LuaExpr
