/*
 * Records a label statement by its name and source location.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

data class LuaLabelStmt(
    val name: String,
    override val location: LuaLocation
) : LuaStmt
