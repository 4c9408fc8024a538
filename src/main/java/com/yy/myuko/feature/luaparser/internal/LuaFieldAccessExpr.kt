/*
 * Expression form of a named field on a receiver; LuaFieldLValue holds the same pair as an
 * assignment target.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaFieldAccessExpr(
    val receiver: LuaExpr,
    val field: String,
    override val location: LuaLocation,
) : LuaExpr
