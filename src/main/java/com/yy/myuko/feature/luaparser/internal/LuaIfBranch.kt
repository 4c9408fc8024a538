/*
 * Pairs one condition expression with the body statements it guards; it carries no location.
 */
package com.yy.myuko.feature.luaparser.internal

internal data class LuaIfBranch(
    val condition: LuaExpr,
    val body: List<LuaStmt>,
)
