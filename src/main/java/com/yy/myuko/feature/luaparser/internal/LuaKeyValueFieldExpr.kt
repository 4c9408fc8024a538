/*
 * Field entry pairing a key expression with a value expression; its location stays private rather
 * than overridden.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

data class LuaKeyValueFieldExpr(
    val key: LuaExpr,
    val value: LuaExpr,
    private val location: LuaLocation
) : LuaFieldExpr
