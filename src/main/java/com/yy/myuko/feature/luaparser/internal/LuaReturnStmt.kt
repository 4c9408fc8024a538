/*
 * Return statement holding the returned expressions; the list may be empty.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

data class LuaReturnStmt(
    val exprs: List<LuaExpr>,
    override val location: LuaLocation
) : LuaStmt
