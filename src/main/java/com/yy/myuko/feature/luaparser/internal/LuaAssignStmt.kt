/*
 * Records an assignment statement as separate lists of targets and value expressions, plus its
 * source location.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaAssignStmt(
    val targets: List<LuaLValue>,
    val values: List<LuaExpr>,
    override val location: LuaLocation,
) : LuaStmt
