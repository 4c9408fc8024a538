/*
 * Statement node for a while loop: the condition, the body statements and the location.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaWhileStmt(val condition: LuaExpr, val body: List<LuaStmt>, override val location: LuaLocation) : LuaStmt
