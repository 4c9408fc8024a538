/*
 * Holds a jump statement as the target label name together with its source location.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaGotoStmt(
    val label: String,
    override val location: LuaLocation,
) : LuaStmt
