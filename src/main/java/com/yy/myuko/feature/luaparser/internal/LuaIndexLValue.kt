/*
 * Same receiver and index pair as LuaIndexExpr, but typed as an assignment target.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

data class LuaIndexLValue(
    val receiver: LuaExpr,
    val index: LuaExpr,
    override val location: LuaLocation
) : LuaLValue
