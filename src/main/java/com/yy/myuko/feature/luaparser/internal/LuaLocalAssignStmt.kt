/*
 * Local declaration where names and values are separate lists, so their counts may differ.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

data class LuaLocalAssignStmt(
    val names: List<String>,
    val values: List<LuaExpr>,
    override val location: LuaLocation
) : LuaStmt
