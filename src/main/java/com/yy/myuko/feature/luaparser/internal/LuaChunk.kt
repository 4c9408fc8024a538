/*
 * Holds a top-level list of statements; unlike the statement types, it carries no location.
 */
package com.yy.myuko.feature.luaparser.internal

internal data class LuaChunk(
    val statements: List<LuaStmt>,
)
