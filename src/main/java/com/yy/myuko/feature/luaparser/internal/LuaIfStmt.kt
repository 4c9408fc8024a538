/*
 * Models an if statement as ordered conditional branches, followed by an else statement list.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaIfStmt(
    val branches: List<LuaIfBranch>,
    val elseBody: List<LuaStmt>,
    override val location: LuaLocation
) : LuaStmt
