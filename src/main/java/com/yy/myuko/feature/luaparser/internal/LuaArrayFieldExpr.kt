/*
 * Wraps a single value expression as a field expression; its location is private, so it is not
 * exposed to other code.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaArrayFieldExpr(
    val value: LuaExpr,
    private val location: LuaLocation,
) : LuaFieldExpr
