/*
 * Names a field on a receiver expression as an LValue, the type LuaAssignStmt accepts in its
 * targets list.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaFieldLValue(
    val receiver: LuaExpr,
    val field: String,
    override val location: LuaLocation,
) : LuaLValue
