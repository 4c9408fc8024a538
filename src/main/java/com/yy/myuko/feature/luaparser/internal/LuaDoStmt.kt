/*
 * Wraps a nested list of body statements as a single statement with its location.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaDoStmt(
    val body: List<LuaStmt>,
    override val location: LuaLocation,
) : LuaStmt
