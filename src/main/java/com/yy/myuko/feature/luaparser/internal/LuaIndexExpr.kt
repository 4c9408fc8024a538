/*
 * Models reading the receiver's slot that the index expression selects.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

data class LuaIndexExpr(
    val receiver: LuaExpr,
    val index: LuaExpr,
    override val location: LuaLocation
) : LuaExpr
