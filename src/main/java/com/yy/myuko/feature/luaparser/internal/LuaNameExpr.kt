/*
 * Expression that refers to something by identifier name alone, with its location.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

data class LuaNameExpr(
    val name: String,
    override val location: LuaLocation
) : LuaExpr
